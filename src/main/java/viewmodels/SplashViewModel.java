package viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.api.LoginRequests;
import app.config.LoginCallback;
import app.helpers.PrefsUtils;
import app.model.ApiResource;
import app.model.ApiResult;
import app.model.UserSession;

/**
 * Restores a signed-in user's session at start: logs in again with the credentials saved at the last
 * login and hands the answer to the splash screen through loginResult.
 */
public class SplashViewModel extends AndroidViewModel implements LoginCallback {

    public final MutableLiveData<ApiResource<UserSession>> loginResult = new MutableLiveData<>();

    public SplashViewModel(@NonNull Application application) {
        super(application);
    }

    public void proceedToHome() {
        // These are the credentials stored by the last login; the restore depends on that login
        // having saved them.
        String userName = PrefsUtils.getStringPref(getApplication(), "last_login_username");
        String password = PrefsUtils.getStringPref(getApplication(), "last_login_password");
        // tryAgain is true, so a session still open on another device does not stop the restore.
        new LoginRequests(this, getApplication()).logIn(userName, password, true);
    }

    @Override
    public boolean isActive() {
        // This always reports active; the answer lands in LiveData, which keeps it for the next
        // observer.
        return true;
    }

    @Override
    public void onLoggedIn(UserSession session, ApiResult error) {
        if (session == null) {
            // The message is fixed text; the error ApiResult is not passed on.
            loginResult.setValue(ApiResource.ResourceFactory.error("login failed", null));
            return;
        }
        // The new session's tokens replace the ones of the last session.
        PrefsUtils.putStringPref(getApplication(), "access_token", session.getAccessToken());
        // The stored refresh token stays when the new session carries none.
        if (session.getRefreshToken() != null) {
            PrefsUtils.putStringPref(getApplication(), "refresh_token", session.getRefreshToken());
        }
        // setValue must run on the main thread, so this callback has to arrive there.
        loginResult.setValue(ApiResource.ResourceFactory.success(session));
    }

    @Override
    public void onGuestLoggedIn(UserSession session, ApiResult error) {
    }
}
