/*
 * Contract for a screen showing password-change success or error, and whether it is attached.
 */
package app.password;

public interface PasswordChangeView {
    void showPasswordChanged(String message);

    boolean isFragmentAdded();

    void showPasswordChangeError(String error);
}
