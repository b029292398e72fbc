package app.userform;

/**
 * ContactFragment implements this, and both of its error methods hide the host's progress first.
 */
public interface FormView {

    void showRequestError(String errorMessage);

    void showServerError(String errorMessage);

    boolean isFragmentActive();
}
