/*
 * Gives drawable resource ids the names the code reads them by. The values live in the app's
 * generated R class, so this class holds no images. Several fields here carry camel-case names
 * over snake-case R fields, and some names differ only in state, so a view picks the right one by
 * its own flags.
 */
package res;

import com.zenvoto.mobile_terminal.R;

/** Drawable resources the code reads under these names, each standing for the app's R field. */
public final class DrawableIds {
    /**
     * The camel-case names point at snake-case R fields, here and for the wash pair, so renaming a
     * drawable means changing both sides.
     */
    public static final int chargingBackground = R.drawable.charging_background;
    public static final int chargingIcon = R.drawable.charging_icon;
    public static final int chargingStatusIcon = R.drawable.charging_status_icon;
    public static final int divider = R.drawable.divider;
    /**
     * Each of the three plug icon kinds comes as an active and an inactive field, so code choosing
     * by state needs both.
     */
    public static final int ic_ccs_active = R.drawable.ic_ccs_active;
    public static final int ic_ccs_inactive = R.drawable.ic_ccs_inactive;
    public static final int ic_chademo_active = R.drawable.ic_chademo_active;
    public static final int ic_chademo_inactive = R.drawable.ic_chademo_inactive;
    public static final int ic_clear = R.drawable.ic_clear;
    public static final int ic_favorite_off = R.drawable.ic_favorite_off;
    public static final int ic_favorite_on = R.drawable.ic_favorite_on;
    public static final int ic_type2_active = R.drawable.ic_type2_active;
    public static final int ic_type2_inactive = R.drawable.ic_type2_inactive;
    public static final int info_bigger = R.drawable.info_bigger;
    public static final int info_smaller = R.drawable.info_smaller;
    public static final int menu_divider = R.drawable.menu_divider;
    public static final int washBackground = R.drawable.wash_background;
    public static final int washIcon = R.drawable.wash_icon;
}
