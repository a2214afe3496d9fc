package br.com.altania.util;

public class ValidaEAN {
    
    
    /**
     * Returns the check digit for an 8- or 12-digit body, or null for any other length. A
     * non-digit character throws NumberFormatException.
     */
    public String calculaDigitoEAN(String barCode){

        int calculado = 0;
        int armazenaCalculado = 0;
        String multiplicador = "131313131313";

        if (barCode.length() != 8 && barCode.length() != 12) {
            return null;
        }

        for (int i = 0; i < barCode.length(); i++) {
            calculado += (Integer.parseInt(""+barCode.charAt(i)) * Integer.parseInt(""+multiplicador.charAt(i)));
        }

        // check digit = distance from the weighted sum to the next multiple of ten
        armazenaCalculado = calculado;
        // Example: a sum of 87 gives 8, then 9, then 90, and 90 - 87 = 3.
        calculado = (int) Math.floor(calculado / 10.0);
        calculado++;
        calculado *= 10;
        calculado -= armazenaCalculado;

        // A sum that is already a multiple of ten, such as 90, yields 10 here. That must become 0.
        if (calculado == 10) {
            calculado = 0;
        }
        return String.valueOf(calculado);
    }

    /**
     * A non-digit character throws NumberFormatException rather than returning false.
     */
    public boolean isValidBarCodeEAN(String barCode) {

        int digit = 0;
        int calculado = 0;
        int armazenaCalculado = 0;
        String multiplicador = "131313131313";

        if (barCode.length() != 8 && barCode.length() != 13) {
            return false;
        }

        digit = Integer.parseInt(""+barCode.charAt(barCode.length() - 1));

        // Drops the last character, the check digit, so only the body is weighted.
        String ean = barCode.substring(0, barCode.length() - 1);

        // Os pesos se alinham pela direita do corpo: o digito ao lado do verificador pesa 3 (EAN-8 e EAN-13)
        for (int i = 0; i < ean.length(); i++) {
            calculado += (Integer.parseInt(""+ean.charAt(i)) * Integer.parseInt(""+multiplicador.charAt(i + multiplicador.length() - ean.length())));
        }

        // check digit = distance from the weighted sum to the next multiple of ten
        armazenaCalculado = calculado;
        calculado = (int) Math.floor(calculado / 10.0);
        calculado++;
        calculado *= 10;
        calculado -= armazenaCalculado;

        if (calculado == 10) {
            calculado = 0;
        }
        return digit == calculado;
    }
}
