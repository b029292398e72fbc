package compat;

/**
 * Kept only to carry the base type under this name; it adds no behaviour.
 */
@Deprecated
public class LegacyCompatHelper extends E1.b_2 {
}
