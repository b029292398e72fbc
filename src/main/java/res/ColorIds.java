package res;

import com.zenvoto.mobile_terminal.R;

/** Colour resources the code reads under these names, each standing for the app's R field. */
public final class ColorIds {
    /**
     * These are ids, not colour values; resolve them through a context before setting them on a
     * view.
     */
    public static final int connector_active = R.color.connector_active;
    public static final int status_available = R.color.status_available;
    public static final int status_none = R.color.status_none;
    public static final int status_occupied = R.color.status_occupied;
    public static final int status_unavailable = R.color.status_unavailable;
    public static final int toolbar_background = R.color.toolbar_background;
    /**
     * TOOLBAR_COLOR and toolbar_background are two separate R fields, not one colour under two
     * names.
     */
    public static final int TOOLBAR_COLOR = R.color.TOOLBAR_COLOR;
}
