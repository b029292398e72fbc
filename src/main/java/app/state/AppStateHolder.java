package app.state;

import android.content.Context;

/**
 * The app-wide state the shell activities share: the title of the screen on show.
 */
public final class AppStateHolder {
    private static AppStateHolder instance;
    private String title;

    private AppStateHolder() {
    }

    public static synchronized AppStateHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateHolder();
        }
        return instance;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
