package app.state;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import res.ViewIds;

/**
 * The app-wide state the shell activities share: the title of the screen on show, shown in the
 * toolbar of the shell that asked for the holder last.
 */
public final class AppStateHolder {
    private static AppStateHolder instance;
    /**
     * Weak, so the holder never keeps a finished shell alive. It is empty until an activity asks
     * for the holder.
     */
    private WeakReference<Activity> shell = new WeakReference<>(null);

    private AppStateHolder() {
    }

    public static synchronized AppStateHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateHolder();
        }
        // Only an activity context replaces the shell. Any other context keeps the last one.
        if (context instanceof Activity) {
            instance.shell = new WeakReference<>((Activity) context);
        }
        return instance;
    }

    public void setTitle(String title) {
        Activity activity = shell.get();
        // Nothing is set when the shell is gone or has no toolbar title view.
        TextView titleView = activity != null ? activity.findViewById(ViewIds.toolbar_title) : null;
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
