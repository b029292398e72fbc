package res;

import com.zenvoto.mobile_terminal.R;

/** Image resources the code reads under these names, each standing for the app's R field. */
public final class ImageIds {
    /**
     * This is still an R.drawable field, even though it is kept apart from DrawableIds.
     */
    public static final int ic_hint = R.drawable.ic_hint;
}
