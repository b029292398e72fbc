package app.userform;

/**
 * ContactFragment implements this; ContactApi reports the contact form result to it.
 */
public interface FormView {

    void onContactSent(String message);

    void onContactError(String errorMessage);

    boolean canUpdateUi();
}
