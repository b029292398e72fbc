package math;

/**
 * Empty base of IntMath.
 */
abstract class MathSupport {
}
