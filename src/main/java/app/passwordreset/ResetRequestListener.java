package app.passwordreset;

import java.io.Serializable;

/**
 * This listener class is implemented by the fragment used to notify it that the reset password
 * request was successful
 */
public interface ResetRequestListener extends Serializable {

    /**
     * Called when a reset code request was submitted successfully
     * @param response request response
     */
    public void onCodeSent(String response);

    /**
     * Called when the request to reset an account's password fails
     * @param error type of error causing the request to fail
     */
    public void onRequestFailed(String error);

    /**
     * Called to determine if the implementing fragment is attached
     * @return boolean indicating if the fragment is attached
     */
    public boolean isAttached();
}
