/*
 * Checks how ErrorMessages turns numeric codes into user text from string resources. A known code
 * gets its own text and an unknown code the default text, and both are followed by the code in
 * square brackets. The code -999 instead joins a generic title and detail with a colon and adds no
 * code.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.StringIds;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void knownCodesGetTheirTextAndTheCodeAppended() {
        assertEquals(context.getString(StringIds.error_code_104) + " [104]", ErrorMessages.getErrorMessage(104, context));
        // A four-digit code that shares its first digits with 104 still gets its own text.
        assertEquals(context.getString(StringIds.error_code_1041) + " [1041]", ErrorMessages.getErrorMessage(1041, context));
    }

    @Test
    public void unknownCodesGetTheDefaultText() {
        // 4711 has no text of its own, so the default text is used, still followed by " [4711]".
        assertEquals(context.getString(StringIds.error_default) + " [4711]", ErrorMessages.getErrorMessage(4711, context));
    }

    @Test
    public void genericCodeJoinsTitleAndDetailWithoutCode() {
        assertEquals(context.getString(StringIds.error_generic_title) + ": " + context.getString(StringIds.error_generic_detail),
                ErrorMessages.getErrorMessage(-999, context));
    }

    @Test
    public void isNumericAcceptsOnlyNumbers() {
        assertTrue(ErrorMessages.isNumeric("1023"));
        assertFalse(ErrorMessages.isNumeric("abc"));
    }
}
