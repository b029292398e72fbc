package app.passwordreset;

/**
 * This listener class is implemented by the fragment used to confirm the password reset confirmation
 * code entered by the user
 */
public interface ConfirmationCodeListener {

    /**
     * Called if the code entered by the user is invalid
     * @param error type of error caused by code
     */
    public void onCodeInvalid(String error);
}
