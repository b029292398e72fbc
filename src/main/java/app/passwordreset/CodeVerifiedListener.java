package app.passwordreset;

/**
 * This listener class is implemented by the fragment to notify it that the user entered a valid
 * password reset code
 */
public interface CodeVerifiedListener {

    /**
     * Called on the successful submission of the password reset code
     * @param response request response
     */
    public void onCodeVerified(String response);

}
