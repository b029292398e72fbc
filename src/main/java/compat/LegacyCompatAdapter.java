/*
 * Deprecated CircularRevealCardView subclass that only forwards the XML-inflation constructor and
 * adds no behaviour.
 */
package compat;

import android.content.Context;
import android.util.AttributeSet;

@Deprecated
public class LegacyCompatAdapter extends com.google.android.material.circularreveal.cardview.CircularRevealCardView {
    public LegacyCompatAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
