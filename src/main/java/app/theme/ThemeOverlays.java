/*
 * Wraps a context in a theme overlay taken from a view's attributes or default style, so a view
 * can be built with that overlay. wrap first resolves the overlay id. When the id is non-zero and
 * differs from the theme of an existing ContextThemeWrapper, it creates a new wrapper. It then
 * reapplies the view's own theme attribute on top. Otherwise the original context is returned
 * unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import res.AttrIds;

public class ThemeOverlays
{
    private static final int[] themeAttrs;
    
    private static final int[] overlayAttrs;
    
    private static int resolveThemeId(Context context, AttributeSet attrs)
    {
        // Index 0 is the platform theme attribute and index 1 is the app attribute, matching the
        // order in themeAttrs.
        TypedArray arr = context.obtainStyledAttributes(attrs, themeAttrs);

        int platformId = arr.getResourceId(0, 0);
        int appId = arr.getResourceId(1,0);

        // recycle returns the TypedArray to the system pool, so it must not be read after this
        // call.
        arr.recycle();
        
        // The platform theme wins when set; for example, platformId 0 with appId 5 gives 5.
        return platformId == 0 ? appId : platformId;
    }
    
    private static int resolveOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        TypedArray arr = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);

        int overlayId = arr.getResourceId(0, 0);

        arr.recycle();

        return overlayId;
    }
    
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        int overlayId = resolveOverlayId(context, attrs, defStyleAttr, defStyleRes);

        // true when the context already carries this overlay theme
        boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        
        if (overlayId != 0 && !alreadyWrapped )
        {
            Context wrappedContext = new ContextThemeWrapper(context, overlayId);

            int themeId = resolveThemeId(context, attrs);
            
            // Applied after the overlay with force true, so values from the view's own theme
            // override the overlay's.
            if (themeId != 0)
                wrappedContext.getTheme().applyStyle(themeId, true);
            
            return wrappedContext;
        }
        
        return context;
    }
    
    static
    {
        // The array order defines the indexes that resolveThemeId reads.
        themeAttrs = new int[] {android.R.attr.theme, AttrIds.themeAttr};
        
        overlayAttrs = new int[] {AttrIds.overlayAttr};
    }
}
