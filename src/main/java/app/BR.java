package app;

/**
 * Ids of the bound variables, as the binding classes number them.
 */
public class BR {
    public static final int _all = 0;
    /**
     * Two names may share a number, as listener and presenter do here. setVariable sees only the
     * number.
     */
    public static final int listener = 1;
    public static final int presenter = 1;
    public static final int loading = 2;
    public static final int selected = 2;
    public static final int position = 3;
    public static final int item = 4;
    public static final int count = 5;
    public static final int empty = 6;
    public static final int description = 8;
    public static final int name = 9;
    public static final int viewModel = 10;
}
