/*
 * Checks the form validators: email format, password rules loaded from the application, and a
 * non-blank check. Each validator returns false for null instead of throwing.
 */
package app.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FieldValidatorTest {

    @Test
    public void emailMustBeWellFormed() {
        assertTrue(FieldValidator.isValidEmail("anna.meier@example.com"));
        assertFalse(FieldValidator.isValidEmail("anna.meier@"));
        assertFalse(FieldValidator.isValidEmail("anna meier@example.com"));
        // An empty string is rejected just like a malformed address.
        assertFalse(FieldValidator.isValidEmail(""));
        assertFalse(FieldValidator.isValidEmail(null));
    }

    @Test
    public void passwordNeedsConfiguredLengthLettersAndDigits() {
        // Must run before the password checks, because it loads the rules from the application
        // context.
        FieldValidator.initialize(RuntimeEnvironment.getApplication());

        assertTrue(FieldValidator.isValidPassword("secret12"));
        // Seven characters fail where eight of the same kind pass, so under this configuration the
        // minimum length is eight.
        assertFalse(FieldValidator.isValidPassword("secre12"));
        // Digits alone fail and letters alone fail, so both kinds are required.
        assertFalse(FieldValidator.isValidPassword("12345678"));
        assertFalse(FieldValidator.isValidPassword("password"));
        assertFalse(FieldValidator.isValidPassword(null));
    }

    @Test
    public void blankValueIsNotValid() {
        assertTrue(FieldValidator.isValid("x"));
        // Whitespace only counts as blank.
        assertFalse(FieldValidator.isValid("   "));
        assertFalse(FieldValidator.isValid(null));
    }
}
