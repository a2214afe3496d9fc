package br.com.altania.controle;

import br.com.altania.comunicacao.ComunicacaoTCPIP;
import br.com.altania.hardware.Vader;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Each Vader, keyed by IP, gets one worker thread from controlaVader. The maps are the only state
 * shared between callers and those threads.
 */
public class ControlaVaders {

    // Hashmap para caso deseja terminar a classe
    private Map hashTermino = Collections.synchronizedMap(new HashMap());
    // Hashmap para mostrar o estado da conexão
    private Map hashConexao = Collections.synchronizedMap(new HashMap());
    // Hashmap para enviar mensagens instantaneas
    private Map hashMensagens = Collections.synchronizedMap(new HashMap());
    // Hashmap para mensagens gravadas
    private Map hashGravadas = Collections.synchronizedMap(new HashMap());
    // Hashmap para capturar o código lido pelo vader
    private Map hashCodigos = Collections.synchronizedMap(new HashMap());
    // Porta que consegue gravar a mensagem do vader
    private static final int PORTA_MENSAGEM = 4002;
    // Porta que retorna o código lido pelo vader
    private static final int PORTA_CODIGO = 4000;
    // Mensagem que fica escrita no vader quando ele acabou de se conectar
    private static final String MENSAGEM_INICIAL_LINHA1 = "    ALTANIA VADER     ";
    // Mensagem que fica escrita no vader quando ele acabou de se conectar
    private static final String MENSAGEM_INICIAL_LINHA2 = "    CONECTADO       ";
    // Mensagem que fica na primeira linha do vader depois de apagar a tela
    private static final String MENSAGEM_TERMINAL = "TERMINAL DE CONSULTA";
    // Mensagem que fica na segunda linha do vader depois de apagar a tela
    private static final String MENSAGEM_PASSE_PRODUTO = "  PASSE O PRODUTO   ";

    /*
     * Método responsável pela parada da thread para finalização da aplicação
     */
    public void podeTerminar(String ipVader) {

        //Sinaliza a thread para não continuar mais sua execução
        hashTermino.put(ipVader, "Termina");
    }

    /**
     * Also true before podeTerminar is ever called, because only a non-null marker counts as still
     * running.
     */
    public boolean terminou(String ipVader) {

        if (hashTermino.get(ipVader) == null) {
            return true;
        }
        return false;
    }

    /**
     * The thread owns two connections to the same IP: PORTA_MENSAGEM for the display and
     * PORTA_CODIGO for scanned codes. It loops until podeTerminar puts a marker for this IP.
     */
    public void controlaVader(final String ipVader) {

        Thread thread = new Thread() {

            @Override
            public void run() {
                boolean continuar = false;
                /*
                 * Objeto responsável pela comunicação com o Vader, por enquanto
                 * tem apenas comunicação TCP/IP
                 */
                ComunicacaoTCPIP comunicacaoMensagem = new ComunicacaoTCPIP();
                ComunicacaoTCPIP comunicacaoCodigo = new ComunicacaoTCPIP();

                /*
                 * Tempo inicial para contagem de 60 segundos, tempo para
                 * reinicio da comunicação
                 */
                long tempoInicial = System.currentTimeMillis();

                Vader vader = new Vader();

                /*
                 * Variavel que carrega o comando a ser executado pelo vader
                 */
                byte[] dados = null;

                String[] mensagens = null;

                long tempoInicialLeitura = 0;
                long tempoFinalLeitura = 0;

                ByteArrayOutputStream bao = new ByteArrayOutputStream();

                /*
                 * A cada 60 segundos as conexões com o vader são reiniciadas.
                 * Qualquer erro de leitura ou escrita também encerra as
                 * conexões, que são refeitas na próxima volta
                 */
                while (hashTermino.get(ipVader) == null) {

                    try {

                        if (comunicacaoMensagem.estaConectado()) {
                            if ((mensagens = (String[]) hashMensagens.get(ipVader)) != null) {

                                dados = vader.enviaMensagemInstantanea(mensagens[0], mensagens[1]);
                                comunicacaoMensagem.escreve(dados);
                                // The two-argument remove deletes the entry only if it still holds
                                // this same array. A newer message queued while this one was being
                                // written is kept for the next turn.
                                hashMensagens.remove(ipVader, mensagens);
                            }

                            if ((mensagens = (String[]) hashGravadas.get(ipVader)) != null) {

                                // mensagens needs three elements. "0" stores the lines in
                                // positions 0 and 2, and "1" in positions 1 and 3, each followed
                                // by an EEPROM save. Any other value sends nothing, and the entry
                                // is still removed.
                                if (mensagens[2].equalsIgnoreCase("0")) {
                                    dados = vader.enviaMensagemECarregaNaMemoria(mensagens[0], mensagens[1], 0);
                                    comunicacaoMensagem.escreve(dados);

                                    dados = vader.gravaMensagemNaEeprom();
                                    comunicacaoMensagem.escreve(dados);

                                    dados = vader.enviaMensagemECarregaNaMemoria(mensagens[0], mensagens[1], 2);
                                    comunicacaoMensagem.escreve(dados);

                                    dados = vader.gravaMensagemNaEeprom();
                                    comunicacaoMensagem.escreve(dados);

                                } else if (mensagens[2].equalsIgnoreCase("1")) {

                                    dados = vader.enviaMensagemECarregaNaMemoria(mensagens[0], mensagens[1], 1);
                                    comunicacaoMensagem.escreve(dados);

                                    dados = vader.gravaMensagemNaEeprom();
                                    comunicacaoMensagem.escreve(dados);

                                    dados = vader.enviaMensagemECarregaNaMemoria(mensagens[0], mensagens[1], 3);
                                    comunicacaoMensagem.escreve(dados);

                                    dados = vader.gravaMensagemNaEeprom();
                                    comunicacaoMensagem.escreve(dados);


                                }

                                hashGravadas.remove(ipVader, mensagens);
                            }
                        } else {

                            // Connect timeout is 2000 ms and read timeout is 1 ms.
                            if (comunicacaoMensagem.conecta(ipVader, PORTA_MENSAGEM, 2000, 1)) {
                                hashConexao.put(ipVader, "Conectado");
                            } else {
                                hashConexao.put(ipVader, "Desconectado");
                            }

                            if (comunicacaoMensagem.estaConectado()) {

                                // The banner is sent, then immediately replaced by the standby
                                // screen.
                                dados = vader.enviaMensagemInstantanea(MENSAGEM_INICIAL_LINHA1, MENSAGEM_INICIAL_LINHA2);
                                comunicacaoMensagem.escreve(dados);

                                dados = vader.enviaMensagemInstantanea(MENSAGEM_TERMINAL, MENSAGEM_PASSE_PRODUTO);
                                comunicacaoMensagem.escreve(dados);

                            }
                        }



                        // A connect attempt happens on one turn, and reading starts only on a
                        // later turn when bytes are waiting.
                        if (comunicacaoCodigo.estaConectado() && comunicacaoCodigo.temDadosPorta()) {

                            do {
                                try {
                                    // With a 1 ms read timeout, an exception here usually means no
                                    // data yet. It is treated like an empty read.
                                    dados = comunicacaoCodigo.leitura();

                                    if (dados != null) {
                                        continuar = true;
                                    }
                                } catch (Exception e) {
                                    dados = null;
                                }

                                if (dados != null) {
                                    tempoInicialLeitura = System.currentTimeMillis();

                                    for (int i = 0; i < dados.length; i++) {

                                        // Bytes "123\r\n" store "123" as the code and then end the
                                        // loop. A new code replaces one not yet taken by
                                        // getCodigo. A '\n' ends reading but keeps any partial
                                        // code in bao, which also survives reconnections.
                                        if (dados[i] == '\n' || dados[i] == '\r') {
                                            if (dados[i] == '\r') {
                                                hashCodigos.put(ipVader, new String(bao.toByteArray()));
                                                bao.reset();

                                            } else if (dados[i] == '\n') {
                                                continuar = false;
                                            }
                                        } else {

                                            // 'F' bytes are never part of a code.
                                            if (dados[i] != '\n' && dados[i] != '\r' && dados[i] != 'F') {

                                                bao.write(dados[i]);
                                            }
                                        }
                                    }

                                } else {
                                    tempoFinalLeitura = System.currentTimeMillis();

                                    // The loop keeps polling until 3000 ms pass without data since
                                    // the last chunk. tempoInicialLeitura starts at 0, so an empty
                                    // first read ends the loop at once.
                                    if (tempoFinalLeitura - tempoInicialLeitura > 3000) {
                                        continuar = false;
                                    }
                                }
                            } while (continuar);

                        } else if (!comunicacaoCodigo.estaConectado()) {
                            comunicacaoCodigo.conecta(ipVader, PORTA_CODIGO, 2000, 1);
                        }

                        long tempoFinal = System.currentTimeMillis();

                        // Both connections are dropped every 60 s and reopened on the following
                        // turns. Otherwise the loop pauses 5 ms per turn.
                        if (((tempoFinal - tempoInicial) / 1000) >= 60) {
                            comunicacaoMensagem.desconecta();
                            comunicacaoCodigo.desconecta();

                            tempoInicial = System.currentTimeMillis();

                        } else {
                            Thread.sleep(5);
                        }

                    } catch (Exception e) {
                        // Any error drops both connections. They are reopened on the next turns.
                        comunicacaoMensagem.desconecta();
                        comunicacaoCodigo.desconecta();
                        hashConexao.put(ipVader, "Desconectado");
                    }
                }

                //Volta o hashTermino para null, avisando ao método terminou o fim de todas as etapas
                hashTermino.put(ipVader, null);
                comunicacaoMensagem.desconecta();
                comunicacaoCodigo.desconecta();
                hashConexao.put(ipVader, "Desconectado");
                System.out.println("saiu: " + ipVader);
            }
        };

        thread.start();
    }

    /*
     *  Metodo responsável por retornar o código lido pelo Vader
     */
    public String getCodigo(String ipVader) {

        String codigo = null;

        // Locks on the synchronized map itself, the same lock its methods use. This makes
        // read-and-clear atomic, so a code stored by the thread between get and put is not lost.
        // Each code is returned at most once.
        synchronized (hashCodigos) {
            codigo = (String) hashCodigos.get(ipVader);

            if (codigo != null) {
                hashCodigos.put(ipVader, null);
            }
        }

        return codigo;
    }

    //Carrega uma mensagem para exibição instantânea no vader
    public void enviaMensagemInstantanea(String ipVader, String[] mensagem) {

        // Only the latest pending message per IP is kept, and it needs two lines. An unsent
        // earlier one is replaced.
        hashMensagens.put(ipVader, mensagem);
    }

    //Carrega uma mensagem para ser gravada na memória do vader
    public void enviaMensagemGravada(String ipVader, String[] mensagem) {

        hashGravadas.put(ipVader, mensagem);
    }

    //Retorna status da conexao com o Vader
    public boolean estaConectado(String ipVader) {


        String estado = (String) hashConexao.get(ipVader);

        // An IP with no recorded state counts as disconnected.
        if (estado != null && estado.equalsIgnoreCase("Conectado")) {
            return true;
        } else {
            return false;
        }

    }
}
