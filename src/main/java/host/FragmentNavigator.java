package host;

import androidx.fragment.app.Fragment;

/**
 * Navigation the host activity does for the fragments and request classes it hosts.
 */
public interface FragmentNavigator {

    /**
     * Shows the fragment in the content area under the tag, keeping a back stack entry for it.
     */
    void showFragment(Fragment fragment, String tag);

    /**
     * The session is no longer valid: the user has to log in again.
     */
    void showLogin();
}
