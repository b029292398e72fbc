package compat;

/**
 * Kept only to carry the base type under this name; it adds no behaviour.
 */
@Deprecated
public class LegacyCompatAdapter extends F1.a_2 {
}
