// Replacement for SwipeLayout (com.daimajia.swipe:library, which no registry here serves): a row
// whose top (last) child can be dragged aside to show the panel added with addDrag beneath it.
// A horizontal drag past half the panel's width opens it, less closes it; with click-to-close a
// tap on the open row closes it. Listeners hear each start, end and move.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one piece of state, offset: touch handling, open and close all go through moveTo or
 * setOffset, and applyOffset turns the offset into translations. Only the Right panel can ever
 * open, because panelWidth reads that panel alone, unlike the library, which drags toward any of
 * the four edges.
 */
public class SwipeLayout extends FrameLayout {
    public enum DragEdge { Left, Top, Right, Bottom }

    public enum ShowMode { LayDown, PullOut }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean clickToClose;
    private float downX;
    private float startOffset;
    private boolean dragging;
    private float offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        this.showMode = mode;
        applyOffset();
    }

    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
        applyOffset();
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        if (offset == 0) {
            return Status.Close;
        }
        return offset == -panelWidth() ? Status.Open : Status.Middle;
    }

    public void open() {
        moveTo(-panelWidth());
    }

    public void close() {
        moveTo(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            startOffset = offset;
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!dragging && clickToClose && getOpenStatus() == Status.Open
                && event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() < getWidth() - panelWidth()) {
            close();
            return true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || Math.abs(event.getX() - downX) > touchSlop;
                if (dragging) {
                    setOffset(Math.max(-panelWidth(), Math.min(0, startOffset + event.getX() - downX)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    for (SwipeListener listener : new ArrayList<>(listeners)) {
                        // The velocities passed here are always 0, unlike the library, which
                        // reports how fast the drag was released.
                        listener.onHandRelease(this, 0, 0);
                    }
                    moveTo(offset < -panelWidth() / 2f ? -panelWidth() : 0);
                    dragging = false;
                    return true;
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    private float panelWidth() {
        View panel = dragViews.get(DragEdge.Right);
        return panel == null ? 0 : panel.getWidth();
    }

    private void moveTo(float target) {
        boolean opening = target < offset;
        if (target == offset) {
            return;
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (opening) {
                listener.onStartOpen(this);
            } else {
                listener.onStartClose(this);
            }
        }
        // The offset jumps to the target at once and fires a single onUpdate, whereas the
        // library's open and close animate by default and report each frame.
        setOffset(target);
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (opening) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }

    private void setOffset(float value) {
        offset = value;
        applyOffset();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, (int) offset, 0);
        }
    }

    /**
     * The top child moves by the offset; the panel, laid out at the right edge (layout_gravity
     * end), slides in with it (PullOut) or waits beneath it (LayDown).
     */
    private void applyOffset() {
        if (getChildCount() == 0) {
            return;
        }
        getChildAt(getChildCount() - 1).setTranslationX(offset);
        View panel = dragViews.get(DragEdge.Right);
        if (panel != null && panel != getChildAt(getChildCount() - 1)) {
            panel.setTranslationX(showMode == ShowMode.PullOut ? panel.getWidth() + offset : 0);
            panel.setVisibility(offset == 0 && showMode == ShowMode.LayDown ? INVISIBLE : VISIBLE);
        }
    }
}
