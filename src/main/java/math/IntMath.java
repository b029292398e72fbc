package math;

import com.google.common.base.Preconditions;

/**
 * A class for arithmetic on values of type {@code int}.
 */
public final class IntMath extends MathSupport {

    /**
     * Returns the value nearest to {@code value} which is within the closed range {@code [min..max]}.
     *
     * <p>If {@code value} is within the range {@code [min..max]}, {@code value} is returned
     * unchanged.  If {@code value} is less than the range, {@code min} is returned, and if
     * {@code value} is greater than the range, {@code max} is returned.
     *
     * @param value the {@code int} value to constrain
     * @param min the lower bound (inclusive) of the range to constrain {@code value} to
     * @param max the upper bound (inclusive) of the range to constrain {@code value} to
     */
    public static int clamp(int value, int min, int max) {
        // An inverted range is rejected before clamping. With min == max every value maps to that
        // bound: clamp(7, 3, 3) is 3, and clamp(12, 0, 10) is 10.
        Preconditions.checkArgument(min <= max, "min (%s) must be less than or equal to max (%s)", min, max);
        return Math.min(Math.max(value, min), max);
    }
}
