/*
 * Builds the byte commands for the display device and holds no state of its own. All commands
 * except removerMensagensMemoria begin with the same three bytes followed by an action byte. The
 * two text commands append two lines of exactly 20 ISO-8859-1 bytes each and a closing zero byte.
 */
package br.com.altania.hardware;

import java.nio.charset.StandardCharsets;

public class Vader {

    private static final String PREENCHE_BRANCOS_LINHAS = "                    ";

    //Congela a mensagem que foi enviada para o vader
    public byte[] congelaMensagemInstantanea() {

        byte[] dados = new byte[5];
        dados[0] = (byte) 0xFF;
        dados[1] = (byte) 0xFA;
        dados[2] = (byte) 0x2D;
        dados[3] = (byte) 0x05;
        dados[4] = (byte) 0x01;

        return dados;
    }

    public byte[] enviaMensagemInstantanea(String mensagemLinha1, String mensagemLinha2) {
        StringBuilder mensagem1 = new StringBuilder(PREENCHE_BRANCOS_LINHAS);
        StringBuilder mensagem2 = new StringBuilder(PREENCHE_BRANCOS_LINHAS);

        byte[] dados = new byte[5 + mensagem1.length() + mensagem2.length()];

        try {
            dados[0] = (byte) 0xFF;
            dados[1] = (byte) 0xFA;
            dados[2] = (byte) 0x2D;
            dados[3] = (byte) 0x02;

            if (mensagemLinha1.trim().length() == 0) {
                mensagemLinha1 = PREENCHE_BRANCOS_LINHAS;
            }

            if (mensagemLinha2.trim().length() == 0) {
                mensagemLinha2 = PREENCHE_BRANCOS_LINHAS;
            }

            // replace followed by setLength fits each line to 20 chars. "ABC" leaves length 3, and
            // setLength pads it with 17 NUL chars, which become zero bytes and later spaces. A
            // 25-char line is cut to its first 20.
            mensagem1.replace(0, 20, mensagemLinha1);
            mensagem2.replace(0, 20, mensagemLinha2);

            mensagem1.setLength(20);
            mensagem2.setLength(20);

            // ISO-8859-1 gives one byte per char and turns unmappable chars into '?', so exactly
            // 20 bytes are copied.
            System.arraycopy(mensagem1.toString().getBytes(StandardCharsets.ISO_8859_1), 0, dados, 4, mensagem1.length());
            System.arraycopy(mensagem2.toString().getBytes(StandardCharsets.ISO_8859_1), 0, dados, 4 + mensagem1.length(), mensagem2.length());


            // This must run before the closing byte is written, because it turns every zero byte,
            // that one included, into a space.
            dados = converteZerosBrancos(dados);

            dados[4 + mensagem1.length() + mensagem2.length()] = (byte) 0x00;
        } catch (Exception e) {
        }
        // If anything throws, such as a null line at trim, the array comes back with only the
        // bytes written so far.
        return dados;

    }

    /**
     * Changes the array in place, header bytes included.
     */
    private byte[] converteZerosBrancos(byte[] stringZeros) {
        for (int i = 0; i < stringZeros.length; i++) {
            if (stringZeros[i] == 0) {
                stringZeros[i] = (byte) 0x20;
            }

        }
        return stringZeros;
    }

    public byte[] removerMensagensMemoria() {
        byte[] dados = new byte[3];
        dados[0] = (byte) 0xFF;
        dados[1] = (byte) 0x02;
        dados[2] = (byte) 0xFF;
        return dados;
    }

    /*
     * Monta o comando que carrega as duas linhas da mensagem na posição
     * de memória indicada por posicaoMemoria
     */

    public byte[] enviaMensagemECarregaNaMemoria(String mensagemLinha1, String mensagemLinha2, int posicaoMemoria) {
        StringBuilder mensagem1 = new StringBuilder(PREENCHE_BRANCOS_LINHAS);
        StringBuilder mensagem2 = new StringBuilder(PREENCHE_BRANCOS_LINHAS);
        // 46 bytes: 5 header bytes ending with the memory position, lines at 5 to 24 and 25 to 44,
        // and the closing zero at 45.
        byte[] dados = new byte[6 + mensagem1.length() + mensagem2.length()];

        dados[0] = (byte) 0xFF;
        dados[1] = (byte) 0xFA;
        dados[2] = (byte) 0x2D;
        dados[3] = (byte) 0x01;
        dados[4] = (byte) posicaoMemoria;

        mensagem1.replace(0, 20, mensagemLinha1);
        mensagem2.replace(0, 20, mensagemLinha2);

        if (mensagemLinha1.trim().length() == 0) {
            mensagemLinha1 = PREENCHE_BRANCOS_LINHAS;
        }


        if (mensagemLinha2.trim().length() == 0) {
            mensagemLinha2 = PREENCHE_BRANCOS_LINHAS;
        }


        mensagem1.setLength(20);
        mensagem2.setLength(20);

        System.arraycopy(mensagem1.toString().getBytes(StandardCharsets.ISO_8859_1), 0, dados, 5, mensagem1.length());
        System.arraycopy(mensagem2.toString().getBytes(StandardCharsets.ISO_8859_1), 0, dados, 5 + mensagem1.length(), mensagem2.length());

        dados = converteZerosBrancos(dados);

        // Rewritten after the conversion, because position 0 would have been turned into 0x20.
        dados[4] = (byte) posicaoMemoria;
        dados[5 + mensagem1.length() + mensagem2.length()] = (byte) 0x00;

        return dados;

    }

    //Método responsável por gravar a mensagem na EEPROM
    public byte[] gravaMensagemNaEeprom() {
        byte[] dados = new byte[4];

        dados[0] = (byte) 0xFF;
        dados[1] = (byte) 0xFA;
        dados[2] = (byte) 0x2D;
        dados[3] = (byte) 0x06;

        return dados;

    }
}
