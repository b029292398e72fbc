// Replacement for BubbleLayout (com.daasuu:BubbleLayout, which no registry here serves): a frame
// drawn as a rounded speech bubble in one colour, with its arrow pointing down from the middle of
// the bottom edge; the children sit inside the bubble.
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float arrowHeight;
    private final float cornerRadius;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are ignored here; the library reads its arrow, corner, stroke and colour
        // settings from bl_ attributes.
        float density = context.getResources().getDisplayMetrics().density;
        arrowHeight = 8 * density;
        cornerRadius = 8 * density;
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) arrowHeight);
    }

    public BubbleLayout setBubbleColor(int color) {
        paint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() - arrowHeight;
        float middle = getWidth() / 2f;
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), bottom), cornerRadius, cornerRadius, Path.Direction.CW);
        path.moveTo(middle - arrowHeight, bottom);
        path.lineTo(middle, getHeight());
        path.lineTo(middle + arrowHeight, bottom);
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
