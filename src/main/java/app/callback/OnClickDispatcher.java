package app.callback;

import android.view.View;

/**
 * A click listener of a bound layout: hands the click on to the binding with the id of the view's
 * listener expression.
 */
public final class OnClickDispatcher implements View.OnClickListener {

    private final Listener listener;
    /**
     * Lets one listener tell apart the views it handles.
     */
    private final int sourceId;

    public OnClickDispatcher(Listener listener, int sourceId) {
        this.listener = listener;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        // Passes the clicked view along with the id.
        listener.onClick(sourceId, view);
    }

    public interface Listener {
        void onClick(int sourceId, View view);
    }
}
