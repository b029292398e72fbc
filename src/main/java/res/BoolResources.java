package res;

import com.zenvoto.mobile_terminal.R;

/** Boolean resources the code reads under these names, each standing for the app's R field. */
public final class BoolResources {
    /**
     * These are resource ids, not the booleans; read the values through Resources.getBoolean.
     */
    public static final int show_menu_dividers = R.bool.show_menu_dividers;
    public static final int tablet = R.bool.tablet;
}
