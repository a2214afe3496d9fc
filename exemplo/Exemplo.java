/*
 * Exemplo curto do papel do programa da loja: liga um Vader, grava uma
 * mensagem, responde no display a cada codigo lido se o EAN e valido e,
 * quando recebe uma linha (ou o fim) na entrada padrao, encerra o Vader.
 *
 * Uso, depois de mvn -B -q compile:
 *     java -cp target/classes exemplo/Exemplo.java [endereco]   (padrao 127.0.0.1)
 */

import br.com.altania.controle.ControlaVaders;
import br.com.altania.util.ValidaEAN;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Exemplo {

    /**
     * volatile because the input thread sets this flag and the main thread polls it.
     */
    private static volatile boolean terminar = false;

    public static void main(String[] args) throws Exception {
        String ipVader = args.length > 0 ? args[0] : "127.0.0.1";
        ControlaVaders controlaVaders = new ControlaVaders();
        ValidaEAN validaEAN = new ValidaEAN();

        // Uma linha ou o fim da entrada padrao pede o encerramento
        Thread entrada = new Thread() {
            @Override
            public void run() {
                try {
                    new BufferedReader(new InputStreamReader(System.in)).readLine();
                } catch (Exception e) {
                }
                // Also reached on end of input or a read error, so any of these ends the program.
                terminar = true;
            }
        };
        // Daemon, so a readLine still blocked on standard input does not keep the JVM alive after
        // main returns.
        entrada.setDaemon(true);
        entrada.start();

        controlaVaders.controlaVader(ipVader);
        System.out.println("Aguardando o Vader em " + ipVader + "...");
        // Also checks terminar, so Enter pressed before the Vader answers still ends the wait.
        while (!controlaVaders.estaConectado(ipVader) && !terminar) {
            Thread.sleep(100);
        }
        if (!terminar) {
            System.out.println("Conectado. Passe um produto; Enter aqui encerra.");
            // The third element picks the position; the tests show "0" loading memories 0 and 2.
            controlaVaders.enviaMensagemGravada(ipVader, new String[]{"OFERTA DO DIA", "ARROZ 5KG R$ 19,90", "0"});
        }

        while (!terminar) {
            String codigo = controlaVaders.getCodigo(ipVader);
            if (codigo != null) {
                boolean valido;
                try {
                    valido = validaEAN.isValidBarCodeEAN(codigo);
                } catch (NumberFormatException e) {
                    valido = false;
                }
                String resultado = valido ? "VALIDO" : "INVALIDO";
                controlaVaders.enviaMensagemInstantanea(ipVader, new String[]{codigo, resultado});
                System.out.println(codigo + " " + resultado);
            }
            Thread.sleep(50);
        }

        // Asks the Vader thread to stop, then polls until it has ended.
        controlaVaders.podeTerminar(ipVader);
        while (!controlaVaders.terminou(ipVader)) {
            Thread.sleep(100);
        }
        System.out.println("Fim.");
    }
}
