/*
 * Checks that IntMath.clamp returns values inside the range unchanged, raises or lowers those
 * outside to the nearer bound, and rejects a minimum above the maximum.
 */
package math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntMathTest {
    @Test
    public void clampKeepsValuesInsideTheRange() {
        assertEquals(5, IntMath.clamp(5, 0, 10));
        assertEquals(0, IntMath.clamp(-3, 0, 10));
        assertEquals(10, IntMath.clamp(42, 0, 10));
    }

    @Test(expected = IllegalArgumentException.class)
    public void clampRejectsAnEmptyRange() {
        IntMath.clamp(1, 10, 0);
    }
}
