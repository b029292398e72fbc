/*
 * Checks that EAN-13 validation accepts only thirteen digits whose last digit matches the check
 * digit. For 4006381333931, weighting the first twelve digits alternately by 1 and 3 gives 89, and
 * (10 minus 89 mod 10) mod 10 gives the check digit 1.
 */
package app.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Ean13ValidatorTest {
    @Test
    public void checksDigitsLengthAndCheckDigit() {
        assertTrue(Ean13Validator.isValidEan13("4006381333931"));
        assertTrue(Ean13Validator.isValidEan13("0000000000000"));
        assertFalse(Ean13Validator.isValidEan13("4006381333932"));
        assertFalse(Ean13Validator.isValidEan13("400638133393"));
        assertFalse(Ean13Validator.isValidEan13("40063813339a1"));
    }
}
