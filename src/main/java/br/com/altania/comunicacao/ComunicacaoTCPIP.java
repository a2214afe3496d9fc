/*
 * Wraps one TCP socket in data streams. conecta opens it with connect and read timeouts, then
 * drains any bytes already waiting; escreve and leitura send and receive raw bytes; desconecta
 * closes everything and clears the connected flag. escreve and leitura use the streams that
 * conecta creates.
 */
package br.com.altania.comunicacao;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ComunicacaoTCPIP {

    private Socket socket = null;
    private DataInputStream dis = null;
    private DataOutputStream dos = null;
    private boolean conectado = false;

    public boolean conecta(String ip, int porta, int timeoutConexao, int timeoutRead) {
        try {

            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, porta), timeoutConexao);
            socket.setSoTimeout(timeoutRead);
            dis = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());

            // The flag must be set before the drain, because limpaBuffers returns at once while
            // estaConectado is false.
            conectado = true;

            // Descarta os dados pendentes na leitura
            limpaBuffers();

            return true;

        } catch (Exception ex) {
        }

        // Any failure, such as an unreachable host or a connect timeout, leaves conectado false.
        return false;
    }

    public boolean escreve(byte[] dados) throws IOException {

        dos.write(dados);

        return true;
    }

    public byte[] leitura() throws IOException {
        byte[] dados = new byte[512];
        byte[] dadosLidos = null;
        // Reads at most 512 bytes per call and returns null at end of stream. If nothing arrives
        // within the read timeout, the socket throws SocketTimeoutException.
        int quantidade = dis.read(dados);

        if (quantidade > 0) {

            dadosLidos = new byte[quantidade];
            System.arraycopy(dados, 0, dadosLidos, 0, quantidade);

        }

        return dadosLidos;
    }

    private void limpaBuffers() {
        try {
            if (!estaConectado()) {
                return;
            }
            // Stops on a null read or when the read timeout throws, which the catch swallows.
            while (leitura() != null) {
            }
        } catch (IOException ex) {
        }
    }

    public void desconecta() {

        try {
            if (dos != null) {
                dos.close();

            }

            if (dis != null) {
                dis.close();

            }

            if (socket != null) {
                socket.close();

            }

            dos = null;
            dis = null;
            socket = null;
            conectado = false;

        } catch (Exception ex) {
        }


    }

    public boolean estaConectado() {

        return conectado;
    }

    public boolean temDadosPorta() throws IOException {

        if (!estaConectado()) {
            return false;
        }

        // available() never blocks, so this check cannot wait for data.
        if (dis.available() > 0) {
            return true;
        }

        return false;

    }
}
