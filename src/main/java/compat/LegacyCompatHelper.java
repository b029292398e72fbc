/*
 * Deprecated CircularRevealFrameLayout subclass that only passes the context and XML attributes to
 * its parent.
 */
package compat;

import android.content.Context;
import android.util.AttributeSet;

@Deprecated
public class LegacyCompatHelper extends com.google.android.material.circularreveal.CircularRevealFrameLayout {
    public LegacyCompatHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
