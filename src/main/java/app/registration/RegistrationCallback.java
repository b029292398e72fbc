/*
 * Callback contract through which registration results and attachment state reach the form.
 */
package app.registration;

public interface RegistrationCallback {
    void onRegistrationSucceeded(String message);

    void onRegistrationFailed(String errorCode);

    boolean isActive();
}
