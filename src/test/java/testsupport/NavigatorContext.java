package testsupport;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;

import host.FragmentNavigator;

/** The context the request classes get from their screen: it navigates, here only by counting. */
public final class NavigatorContext extends ContextWrapper implements FragmentNavigator {
    /**
     * Counts showLogin calls, so a test can check that the app asked for the login screen.
     */
    public int loginShown;

    public NavigatorContext(Context base) {
        super(base);
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
    }

    @Override
    public void showLogin() {
        loginShown++;
    }
}
