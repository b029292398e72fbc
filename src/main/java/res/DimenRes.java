package res;

import com.zenvoto.mobile_terminal.R;

/** Dimension resources the code reads under these names, each standing for the app's R field. */
public final class DimenRes {
    /**
     * These are resource ids; the pixel size comes from Resources at run time.
     */
    public static final int logo_space_dp = R.dimen.logo_space_dp;
    public static final int pump_grid_spacing = R.dimen.pump_grid_spacing;
}
