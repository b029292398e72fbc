package alerts;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import android.widget.FrameLayout;

import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

/**
 * A banner across the top of an activity: a text on a coloured bar that stays for a given time and
 * runs an action when tapped. It is a Material Snackbar moved to the top; one banner per activity.
 */
public class NewsTooltipBuilder {

    /**
     * Weak so that a closed activity and its banner can still be collected. Both fields are
     * static, so all builders share them.
     */
    private static WeakReference<Snackbar> current = new WeakReference<>(null);
    private static WeakReference<Activity> owner = new WeakReference<>(null);

    private final Activity activity;
    private int textRes;
    /**
     * Milliseconds. Snackbar reads -2, -1 and 0 as its LENGTH_INDEFINITE, LENGTH_SHORT and
     * LENGTH_LONG rather than as times.
     */
    private long duration = 3000L;
    /**
     * Null keeps the theme's tint.
     */
    private Integer color;
    private View.OnClickListener action;

    private NewsTooltipBuilder(Activity activity) {
        this.activity = activity;
    }

    public static NewsTooltipBuilder create(Activity activity) {
        return new NewsTooltipBuilder(activity);
    }

    public NewsTooltipBuilder setText(@StringRes int textRes) {
        this.textRes = textRes;
        return this;
    }

    public NewsTooltipBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public NewsTooltipBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public NewsTooltipBuilder setAction(View.OnClickListener action) {
        this.action = action;
        return this;
    }

    /** Replaces the banner the activity shows, if any. */
    public Snackbar show() {
        // Removes this activity's earlier banner first, so the activity shows only one.
        dismiss(activity);
        View content = activity.findViewById(android.R.id.content);
        // textRes must be set before show, since 0 names no string. The cast wraps durations above
        // Integer.MAX_VALUE.
        Snackbar snackbar = Snackbar.make(content, textRes, (int) duration);
        View bar = snackbar.getView();
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        // Snackbar.make attaches to a CoordinatorLayout or the content frame. With any other
        // params the banner stays at the bottom.
        if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.TOP;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP;
        }
        bar.setLayoutParams(params);
        if (color != null) {
            snackbar.setBackgroundTint(color);
        }
        if (action != null) {
            bar.setOnClickListener(action);
        }
        // Recorded so that a later show or dismiss for this activity can hide this banner.
        current = new WeakReference<>(snackbar);
        owner = new WeakReference<>(activity);
        snackbar.show();
        return snackbar;
    }

    /** Hides the banner shown over the activity. */
    public static void dismiss(Activity activity) {
        Snackbar snackbar = current.get();
        // A banner that another activity owns is left showing.
        if (snackbar != null && owner.get() == activity) {
            snackbar.dismiss();
            current = new WeakReference<>(null);
        }
    }
}
