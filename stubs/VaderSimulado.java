/*
 * Substituto simples do terminal de consulta Vader, para experimentar a
 * biblioteca sem o aparelho. Nao faz parte da biblioteca.
 *
 * Escuta nas portas 4002 (display) e 4000 (leitor) do endereco dado e aceita
 * de novo as conexoes cada vez que a biblioteca reconecta. Mostra cada comando
 * que chega no display; cada linha digitada vai ao leitor como codigo lido.
 *
 * Uso: java stubs/VaderSimulado.java [endereco]   (padrao 127.0.0.1)
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VaderSimulado {

    private static final int PORTA_MENSAGEM = 4002;
    private static final int PORTA_CODIGO = 4000;

    // Conexao atual do leitor, trocada a cada reconexao da biblioteca
    private static volatile Socket leitor;

    public static void main(String[] args) throws Exception {
        InetAddress endereco = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        final ServerSocket servidorMensagem = new ServerSocket(PORTA_MENSAGEM, 1, endereco);
        final ServerSocket servidorCodigo = new ServerSocket(PORTA_CODIGO, 1, endereco);
        System.out.println("Vader simulado em " + endereco.getHostAddress() + ": display " + PORTA_MENSAGEM + ", leitor " + PORTA_CODIGO);

        Thread display = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try (Socket socket = servidorMensagem.accept()) {
                        System.out.println("[display conectado]");
                        recebeComandos(socket.getInputStream());
                        System.out.println("[display desconectado]");
                    } catch (Exception e) {
                        System.out.println("[display] " + e);
                    }
                }
            }
        };
        display.setDaemon(true);
        display.start();

        Thread aceitaLeitor = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket novo = servidorCodigo.accept();
                        if (leitor != null) {
                            leitor.close();
                        }
                        leitor = novo;
                        System.out.println("[leitor conectado]");
                    } catch (Exception e) {
                        System.out.println("[leitor] " + e);
                    }
                }
            }
        };
        aceitaLeitor.setDaemon(true);
        aceitaLeitor.start();

        // Cada linha digitada e um codigo passado no leitor
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
        String linha;
        while ((linha = entrada.readLine()) != null) {
            Socket socket = leitor;
            if (socket == null) {
                System.out.println("[leitor ainda nao conectado]");
                continue;
            }
            try {
                OutputStream saida = socket.getOutputStream();
                saida.write((linha + "\r\n").getBytes());
                saida.flush();
            } catch (Exception e) {
                System.out.println("[leitor] " + e);
            }
        }
    }

    /*
     * Le os bytes do display e separa os quadros pelo tamanho de cada comando,
     * pois varios quadros podem chegar juntos numa leitura
     */
    private static void recebeComandos(InputStream entrada) throws Exception {
        ByteArrayOutputStream pendentes = new ByteArrayOutputStream();
        byte[] dados = new byte[512];
        int quantidade;
        while ((quantidade = entrada.read(dados)) > 0) {
            pendentes.write(dados, 0, quantidade);
            byte[] buffer = pendentes.toByteArray();
            int inicio = 0;
            int tamanho;
            while ((tamanho = tamanhoQuadro(buffer, inicio)) > 0 && inicio + tamanho <= buffer.length) {
                mostraQuadro(buffer, inicio, tamanho);
                inicio += tamanho;
            }
            pendentes.reset();
            if (tamanho == 0) {
                // Comando desconhecido: mostra o que chegou em hexadecimal e descarta
                System.out.println("[display] " + hexa(buffer, inicio, buffer.length - inicio));
            } else {
                pendentes.write(buffer, inicio, buffer.length - inicio);
            }
        }
    }

    // Tamanho do quadro que comeca em inicio, -1 se ainda faltam bytes para saber, 0 se desconhecido
    private static int tamanhoQuadro(byte[] buffer, int inicio) {
        byte[] prefixo = {(byte) 0xFF, (byte) 0xFA, 0x2D};
        for (int i = 0; i < prefixo.length && inicio + i < buffer.length; i++) {
            if (buffer[inicio + i] != prefixo[i]) {
                return 0;
            }
        }
        if (buffer.length - inicio < 4) {
            return -1;
        }
        switch (buffer[inicio + 3]) {
            case 0x02:
                return 45;
            case 0x01:
                return 46;
            case 0x06:
                return 4;
            default:
                return 0;
        }
    }

    private static void mostraQuadro(byte[] buffer, int inicio, int tamanho) {
        switch (buffer[inicio + 3]) {
            case 0x02:
                System.out.println("[display] mensagem instantanea:");
                mostraLinhas(buffer, inicio + 4);
                break;
            case 0x01:
                System.out.println("[display] carrega na memoria " + buffer[inicio + 4] + ":");
                mostraLinhas(buffer, inicio + 5);
                break;
            default:
                System.out.println("[display] grava na EEPROM");
        }
    }

    private static void mostraLinhas(byte[] buffer, int inicio) {
        System.out.println("  +--------------------+");
        System.out.println("  |" + new String(buffer, inicio, 20, StandardCharsets.ISO_8859_1) + "|");
        System.out.println("  |" + new String(buffer, inicio + 20, 20, StandardCharsets.ISO_8859_1) + "|");
        System.out.println("  +--------------------+");
    }

    private static String hexa(byte[] buffer, int inicio, int tamanho) {
        StringBuilder texto = new StringBuilder();
        for (int i = inicio; i < inicio + tamanho; i++) {
            texto.append(String.format("%02X ", buffer[i] & 0xFF));
        }
        return texto.toString().trim();
    }
}
