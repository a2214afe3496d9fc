/*
 * The test plays the terminal. Each test binds listeners on its own loopback address, lets the
 * library connect to them, reads the byte frames it writes to the display socket and writes codes
 * into the reader socket. Setup opens only the reader listener. conecta adds the display listener,
 * starts control, checks both initial screens, waits for the connected state and then accepts the
 * reader. Teardown stops the control loop unless the test already did, then closes every socket.
 */
package br.com.altania.controle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * O proprio teste faz o papel do terminal: escuta nas portas 4002 (display)
 * e 4000 (leitor) de um endereco de loopback so dele
 */
public class ControlaVadersTest {

    private static int proximoEndereco = 1;
    /**
     * Header ending in 0x02, 40 characters and a trailing zero: 4 + 40 + 1 = 45 bytes, the size
     * leQuadro reads for an instant message.
     */
    private static final byte[] TELA_CONECTADO = quadro("    ALTANIA VADER   " + "    CONECTADO       ", 0xFF, 0xFA, 0x2D, 0x02);

    private final ControlaVaders controlaVaders = new ControlaVaders();
    private String ipVader;
    private ServerSocket servidorMensagem;
    private ServerSocket servidorCodigo;
    private Socket display;
    private Socket leitor;
    // Um segundo podeTerminar, com a thread ja encerrada, ficaria sem resposta
    private boolean terminado = false;

    @Before
    public void abreTerminal() throws Exception {
        // Must be set before escuta, which binds to this address.
        ipVader = "127.0.41." + proximoEndereco++;
        // Only the reader listener opens here, so a test that skips conecta has nothing listening
        // on 4002.
        servidorCodigo = escuta(4000);
    }

    @After
    public void fechaTerminal() throws Exception {
        // Skips the call when podeTerminar was already sent, and then waits for the thread to
        // finish before the sockets close under it.
        if (!terminado) {
            controlaVaders.podeTerminar(ipVader);
            espera(() -> controlaVaders.terminou(ipVader));
        }
        // Entries stay null in tests that never connected.
        for (AutoCloseable recurso : new AutoCloseable[]{display, leitor, servidorMensagem, servidorCodigo}) {
            if (recurso != null) {
                recurso.close();
            }
        }
    }

    @Test
    public void inicioMostraTelasIniciais() throws Exception {
        conecta();

        assertTrue(controlaVaders.estaConectado(ipVader));
    }

    @Test
    public void codigoLidoVoltaUmaVezSemOF() throws Exception {
        conecta();
        // Makes sure the loop has already turned with the reader connected before a code is
        // written.
        sincroniza();

        // The test expects the leading F and the CR LF to be stripped, leaving 7891000315507.
        leitor.getOutputStream().write("F7891000315507\r\n".getBytes());

        String[] codigo = new String[1];
        espera(() -> (codigo[0] = controlaVaders.getCodigo(ipVader)) != null);
        assertEquals("7891000315507", codigo[0]);
        // A code is handed out only once; the second read finds nothing.
        assertNull(controlaVaders.getCodigo(ipVader));
    }

    @Test
    public void mensagemInstantaneaCompletaAsLinhas() throws Exception {
        conecta();

        controlaVaders.enviaMensagemInstantanea(ipVader, new String[]{"PRODUTO X", ""});

        // Each line is padded with spaces to 20 characters, and an empty line becomes 20 spaces.
        assertArrayEquals(quadro("PRODUTO X           " + "                    ", 0xFF, 0xFA, 0x2D, 0x02), leQuadro(display, 45));
    }

    @Test
    public void mensagemGravadaVaiParaAsDuasMemoriasDaPosicao() throws Exception {
        conecta();
        String linhas = "OFERTA DO DIA       " + "ARROZ 5KG R$ 19,90  ";
        // The 4-byte frame ending in 0x06 follows every load frame.
        byte[] grava = {(byte) 0xFF, (byte) 0xFA, 0x2D, 0x06};

        controlaVaders.enviaMensagemGravada(ipVader, new String[]{"OFERTA DO DIA", "ARROZ 5KG R$ 19,90", "0"});

        // Position "0" loads slots 0 and 2; position "1" below loads 1 and 3, that is n and n + 2,
        // each frame being 5 header bytes + 40 + 1 = 46.
        assertArrayEquals(quadro(linhas, 0xFF, 0xFA, 0x2D, 0x01, 0), leQuadro(display, 46));
        assertArrayEquals(grava, leQuadro(display, 4));
        assertArrayEquals(quadro(linhas, 0xFF, 0xFA, 0x2D, 0x01, 2), leQuadro(display, 46));
        assertArrayEquals(grava, leQuadro(display, 4));
        sincroniza();

        controlaVaders.enviaMensagemGravada(ipVader, new String[]{"OFERTA DO DIA", "ARROZ 5KG R$ 19,90", "1"});

        assertArrayEquals(quadro(linhas, 0xFF, 0xFA, 0x2D, 0x01, 1), leQuadro(display, 46));
        assertArrayEquals(grava, leQuadro(display, 4));
        assertArrayEquals(quadro(linhas, 0xFF, 0xFA, 0x2D, 0x01, 3), leQuadro(display, 46));
        assertArrayEquals(grava, leQuadro(display, 4));
    }

    @Test
    public void podeTerminarEncerraAThread() throws Exception {
        conecta();

        controlaVaders.podeTerminar(ipVader);
        // Stops fechaTerminal from sending podeTerminar a second time.
        terminado = true;

        espera(() -> controlaVaders.terminou(ipVader));
        assertFalse(controlaVaders.estaConectado(ipVader));
    }

    @Test
    public void semDisplayEscutandoNaoConecta() throws Exception {
        // No display listener exists for this test.
        controlaVaders.controlaVader(ipVader);

        // O leitor so e conectado depois da tentativa no display, na mesma volta
        leitor = aceita(servidorCodigo);

        assertFalse(controlaVaders.estaConectado(ipVader));
    }

    @Test
    public void reconectaDepoisDeErroDeEscrita() throws Exception {
        conecta();
        display.close();

        // Cada mensagem e uma escrita no display fechado, ate que uma falhe e a conexao seja refeita
        servidorMensagem.setSoTimeout(100);
        Socket novoDisplay = null;
        long limite = System.currentTimeMillis() + 5000;
        while (novoDisplay == null && System.currentTimeMillis() < limite) {
            controlaVaders.enviaMensagemInstantanea(ipVader, new String[]{"PRODUTO X", ""});
            try {
                novoDisplay = servidorMensagem.accept();
            } catch (SocketTimeoutException e) {
            }
        }
        display = novoDisplay;

        // After reconnecting, the library sends the connected screen first.
        assertArrayEquals(TELA_CONECTADO, leQuadro(display, 45));
    }

    /*
     * Liga o Vader ao terminal do teste e confere as duas telas iniciais
     */
    private void conecta() throws Exception {
        servidorMensagem = escuta(4002);
        controlaVaders.controlaVader(ipVader);
        display = aceita(servidorMensagem);

        assertArrayEquals(TELA_CONECTADO, leQuadro(display, 45));
        assertArrayEquals(quadro("TERMINAL DE CONSULTA" + "  PASSE O PRODUTO   ", 0xFF, 0xFA, 0x2D, 0x02), leQuadro(display, 45));
        // The connected state is awaited before the reader is accepted.
        espera(() -> controlaVaders.estaConectado(ipVader));
        leitor = aceita(servidorCodigo);
    }

    /*
     * Espera uma volta inteira do laco do Vader: a mensagem instantanea so sai
     * na volta seguinte, depois que a anterior conectou o leitor e liberou a
     * mensagem gravada ja enviada
     */
    private void sincroniza() throws Exception {
        controlaVaders.enviaMensagemInstantanea(ipVader, new String[]{"PRONTO", ""});
        // The frame is discarded; it only marks one full turn.
        leQuadro(display, 45);
    }

    private ServerSocket escuta(int porta) throws Exception {
        ServerSocket servidor = new ServerSocket();
        servidor.setReuseAddress(true);
        servidor.bind(new InetSocketAddress(InetAddress.getByName(ipVader), porta));
        return servidor;
    }

    private static Socket aceita(ServerSocket servidor) throws Exception {
        // The 5-second timeouts make a missing connection or frame fail the test instead of
        // hanging it.
        servidor.setSoTimeout(5000);
        Socket socket = servidor.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    private static byte[] leQuadro(Socket socket, int tamanho) throws Exception {
        byte[] dados = new byte[tamanho];
        new DataInputStream(socket.getInputStream()).readFully(dados);
        return dados;
    }

    // Cabecalho, as duas linhas de 20 caracteres e o 00 final
    private static byte[] quadro(String linhas, int... cabecalho) {
        // The final byte is left at its default of zero.
        byte[] dados = new byte[cabecalho.length + linhas.length() + 1];
        for (int i = 0; i < cabecalho.length; i++) {
            dados[i] = (byte) cabecalho[i];
        }
        System.arraycopy(linhas.getBytes(), 0, dados, cabecalho.length, linhas.length());
        return dados;
    }

    private static void espera(Callable<Boolean> condicao) throws Exception {
        long limite = System.currentTimeMillis() + 5000;
        // Polls every 10 ms and fails with "tempo esgotado" after 5 seconds.
        while (!condicao.call()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < limite);
            Thread.sleep(10);
        }
    }
}
