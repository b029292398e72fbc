package host;

/**
 * Receives the user name typed on the login screen, for the header.
 */
public interface ToolbarListener {

    /**
     * Called with the name as typed so far.
     */
    void onUsernameChanged(String text);
}
