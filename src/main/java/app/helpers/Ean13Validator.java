package app.helpers;

public class Ean13Validator {
    /**
     * Checks a 13-digit EAN using its last digit as the check digit; a null input throws.
     */
    public static boolean isValidEan13(String ean) {
        // Check if input is a numeric string of length 13
        if (!ean.matches("[0-9]+") || ean.length() != 13) {
            return false;
        }

        // Compute check digit and compare with last digit of input
        int checkDigit = computeEan13CheckDigit(ean.substring(0, 12));
        return Integer.toString(checkDigit).equals(ean.substring(12));
    }

    private static int computeEan13CheckDigit(String ean) {
        int sum1 = 0;
        int sum2 = 0;

        // Compute sum of digits at even and odd positions
        for (int i = 0; i < ean.length(); i++) {
            if (i % 2 == 0) {
                sum1 += Character.getNumericValue(ean.charAt(i));
            } else {
                sum2 += Character.getNumericValue(ean.charAt(i));
            }
        }

        // Compute check digit based on sums
        int checkDigit = (sum2 * 3 + sum1) % 10;
        if (checkDigit != 0) {
            // Keeps the result a single digit, so a sum ending in 0 gives a check digit of 0, not
            // 10.
            checkDigit = 10 - checkDigit;
        }
        return checkDigit;
    }
}
