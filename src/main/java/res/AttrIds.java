package res;

import com.zenvoto.mobile_terminal.R;

/** Attribute and typed-array resources the code reads under these names, each standing for the app's R field. */
public final class AttrIds {
    /**
     * Each field reads an R id when the class loads, so renaming the resource breaks compilation
     * here first.
     */
    public static final int overlayAttr = R.attr.materialThemeOverlay;
    public static final int themeAttr = R.attr.theme;
    public static final int username_hint_images = R.array.username_hint_images;
}
