package app.helpers;

import res.IntegerIds;

import android.content.Context;
import android.util.Patterns;

/**
 * Rules for the form fields: a well-formed e-mail address, a password of the configured minimum
 * length with letters and digits, and a value that is not blank.
 */
public class FieldValidator {
    /**
     * Eight characters until initialize reads the configured minimum.
     */
    private static int minPasswordLength = 8;

    public static void initialize(Context context) {
        // Must run before the checks, or they keep using eight.
        minPasswordLength = context.getResources().getInteger(IntegerIds.password_min_length);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null
                && password.length() >= minPasswordLength
                && password.matches(".*\\p{L}.*")
                && password.matches(".*\\d.*");
    }

    public static boolean isValid(String value) {
        // trim removes spaces and control characters, so a value of only whitespace is blank.
        return value != null && !value.trim().isEmpty();
    }
}
