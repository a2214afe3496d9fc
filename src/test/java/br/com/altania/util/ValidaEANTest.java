/*
 * Checks check-digit calculation and validation for EAN-13 and EAN-8 codes.
 */
package br.com.altania.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidaEANTest {

    private final ValidaEAN validaEAN = new ValidaEAN();

    @Test
    public void calculaDigitoEAN() {
        // Weights 1 and 3 from the left give 73, and the next multiple of ten is 80, so the digit
        // is 7.
        assertEquals("7", validaEAN.calculaDigitoEAN("789100031550"));
        // Soma ponderada 90, multiplo de dez: o digito e 0, nao 10
        assertEquals("0", validaEAN.calculaDigitoEAN("501234567890"));
        // Eleven digits give null.
        assertNull(validaEAN.calculaDigitoEAN("78910003155"));
    }

    @Test
    public void validaEAN13() {
        assertTrue(validaEAN.isValidBarCodeEAN("7891000315507"));
        assertFalse(validaEAN.isValidBarCodeEAN("7891000315508"));
        // The same code without its check digit is rejected.
        assertFalse(validaEAN.isValidBarCodeEAN("789100031550"));
    }

    @Test
    public void validaEAN8() {
        // Weights 3 and 1 over the first seven digits give 63, and 70 - 63 = 7.
        assertTrue(validaEAN.isValidBarCodeEAN("73513537"));
        assertFalse(validaEAN.isValidBarCodeEAN("73513538"));
    }
}
