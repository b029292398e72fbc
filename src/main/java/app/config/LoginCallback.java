package app.config;

import app.model.ApiResult;
import app.model.UserSession;

/**
 * Receives the login results of LoginRequests: a session, or null and the error.
 */
public interface LoginCallback {

    /**
     * Whether the receiver can still take a login result.
     */
    boolean isActive();

    void onGuestLoggedIn(UserSession session, ApiResult error);

    void onLoggedIn(UserSession session, ApiResult error);
}
