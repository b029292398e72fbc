package host;

/**
 * Toolbar, drawer and menu services the host activity gives the fragments it hosts.
 */
public interface HostActivityCallbacks {

    /**
     * Checks the drawer menu item at the index.
     */
    void selectTab(int index, boolean checked);

    /**
     * Enables the drawer and shows its toggle, or locks it and hides the toggle.
     */
    void configureToolbar(boolean enabled, boolean toggleEnabled);

    /**
     * Visibility (View.VISIBLE, GONE, ...) of the toolbar's menu or back button.
     */
    void setToolbarVisibility(int visibility);

    /**
     * The title of the screen on show, as each hosted fragment sets it.
     */
    void setToolbarTitle(String title);

    /**
     * Ends the user's session; deleteUser also ends it on the server.
     */
    void logout(boolean deleteUser);

    /**
     * The back key was pressed in a fragment that handles it itself: the drawer closes.
     */
    void onBackKey();

    /**
     * Goes back to the screen that opened the current one.
     */
    void returnToPreviousFragment(boolean refresh);
}
