/*
 * Drives the app end to end under Robolectric, using a Backend rule whose server can expire access
 * tokens. The shared helpers mirror a user's steps. logIn goes from the launcher to the main
 * screen, and changePassword sends an authenticated request so token expiry can be exercised.
 * Screens helpers launch, type, click, find dialogs and fragments by tag, and return the activity
 * a screen moved on to. Session state is checked through PrefsUtils keys such as access_token and
 * user_is_logged_in.
 */
package app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zenvoto.mobile_terminal.activities.LoginActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.helpers.PrefsUtils;
import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

/** J1 start, J12 main shell, J13 silent token refresh. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Supplies backend.app, the application context read for preferences, and backend.server,
     * whose access tokens the tests expire.
     */
    @Rule
    public final Backend backend = new Backend();

    /** From the launcher, a new user logs in and declines biometric login; the main screen opens. */
    private MainActivity logIn() {
        Activity login = Screens.launch();
        // With no signed-in user, the launcher route ends on LoginActivity.
        assertTrue(login instanceof LoginActivity);
        Screens.type(login, ViewIds.username_input, "anna");
        Screens.type(login, ViewIds.password_input, "Anna-2024");
        Screens.click(login, ViewIds.login_button);
        // Declining the biometric setup offer with its negative button is what lets the login go
        // on to the main screen.
        Screens.dialog(login.getString(StringIds.biometric_setup_title)).findViewById(ViewIds.btn_negative).performClick();
        MainActivity main = (MainActivity) Screens.follow(login);
        // Finding the stations tabs fragment by its tag confirms that the main screen reached its
        // first screen.
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
        return main;
    }

    @Test
    public void aSignedInUserComesBackToTheMainScreenWithANewSession() {
        logIn();
        // Keeps the token from the first login to compare with the one stored after relaunch.
        String firstToken = PrefsUtils.getStringPref(backend.app, "access_token");

        Activity restored = Screens.launch();

        assertTrue(restored instanceof MainActivity);
        assertEquals("anna", PrefsUtils.getStringPref(restored, "username_current_user"));
        // A different token shows the relaunch got a new session instead of keeping the stored
        // one.
        assertNotEquals(firstToken, PrefsUtils.getStringPref(restored, "access_token"));
    }

    @Test
    public void offlineTheStartOffersARetry() {
        ConnectivityManager connectivity = (ConnectivityManager) backend.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be put back before the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app sees itself offline, and the launch stays on the splash
        // screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = Screens.launch();
        assertTrue(splash instanceof SplashScreenActivity);

        // The network is restored before tapping retry so the retry sees a connection.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Screens.dialog(splash.getString(StringIds.noNetworkTitle)).findViewById(ViewIds.btn_positive).performClick();

        assertTrue(Screens.follow(splash) instanceof LoginActivity);
    }

    @Test
    public void theDrawerOpensScreensShowsTheUserAndLogsOut() {
        MainActivity main = logIn();
        Screens.click(main, ViewIds.menu_button);
        NavigationView drawer = Screens.view(main, ViewIds.nav_view);
        // The drawer header shows the signed-in user's name.
        TextView userName = drawer.getHeaderView(0).findViewById(ViewIds.navigation_view_user_name_header);
        assertEquals("anna", userName.getText().toString());

        // performIdentifierAction runs the same handler as tapping that drawer item.
        drawer.getMenu().performIdentifierAction(ViewIds.action_contact, 0);
        Screens.fragment(main, "CONTACT_FRAGMENT");

        drawer.getMenu().performIdentifierAction(ViewIds.action_logout, 0);
        Activity login = Screens.follow(main);
        assertTrue(login instanceof LoginActivity);
        // Logging out must also clear the logged-in flag, not only change screens.
        assertFalse(PrefsUtils.getBooleanPref(login, "user_is_logged_in"));
    }

    /** Changes the password from the drawer, a request that goes through the shared, refreshing queue. */
    private void changePassword(MainActivity main) {
        ((NavigationView) Screens.view(main, ViewIds.nav_view)).getMenu().performIdentifierAction(ViewIds.action_change_password, 0);
        // The input views live in the fragment's host activity, so typing and clicking go through
        // it.
        Activity screen = Screens.fragment(main, "CHANGE_PASSWORD_FRAGMENT").requireActivity();
        Screens.type(screen, ViewIds.oldPasswordInput, "Anna-2024");
        Screens.type(screen, ViewIds.newPasswordInput, "Anna-2025");
        Screens.type(screen, ViewIds.confirmPasswordInput, "Anna-2025");
        Screens.click(screen, ViewIds.submitButton);
    }

    @Test
    public void anExpiredTokenIsRefreshedSilently() {
        MainActivity main = logIn();
        String token = PrefsUtils.getStringPref(main, "access_token");
        // After this the server rejects the current access token, so the next request has to
        // refresh it.
        backend.server.expireAccessTokens();

        changePassword(main);

        // The success dialog shows the request got through, and a changed token shows that it was
        // refreshed on the way.
        Screens.dialog(main.getString(StringIds.passwordChangedTitle));
        assertNotEquals(token, PrefsUtils.getStringPref(main, "access_token"));
    }

    @Test
    public void aSessionThatCannotBeRefreshedEndsInTheLogin() {
        MainActivity main = logIn();
        backend.server.expireAccessTokens();
        // Storing a refresh token the server will not accept means the refresh cannot succeed.
        PrefsUtils.putStringPref(main, "refresh_token", "revoked");

        changePassword(main);

        // Confirming the session-expired dialog is what takes the app back to the login.
        Screens.dialog(main.getString(StringIds.session_expired_title)).findViewById(ViewIds.btn_positive).performClick();
        assertTrue(Screens.follow(main) instanceof LoginActivity);
    }

    @Test
    public void aScreenWithoutADrawerPlaceSurvivesLeavingAndReturning() {
        LoginActivity login = (LoginActivity) Screens.launch();
        // LoginActivity's drawer uses navigation_view and its own handleMenuItem, while
        // MainActivity uses nav_view and onMenuItemSelected.
        login.handleMenuItem(((NavigationView) Screens.view(login, ViewIds.navigation_view)).getMenu().findItem(ViewIds.menu_about));
        Screens.fragment(login, "ABOUT_FRAGMENT");
        // About has no drawer place of its own, so the test only passes if leaving and returning
        // to each activity does not break on it.
        Screens.restart(login);

        MainActivity main = logIn();
        main.onMenuItemSelected(((NavigationView) Screens.view(main, ViewIds.nav_view)).getMenu().findItem(ViewIds.action_about));
        Screens.fragment(main, "ABOUT_FRAGMENT");
        Screens.restart(main);
        Screens.fragment(main, "ABOUT_FRAGMENT");
    }

    @Test
    public void aRecreatedMainScreenKeepsOneStationsScreen() {
        // Recreating the main screen must not stack a second stations screen, so the back stack
        // still holds exactly 1 entry.
        MainActivity main = (MainActivity) Screens.recreate(logIn());
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aLocaleChangeRestartsTheApp() {
        MainActivity main = logIn();
        // A locale change broadcast starts the app's restart path.
        main.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Backend.await(() -> true);
        Screens.restart(main);
        // Class names are compared, and the next activity being the splash screen shows the app
        // started again from the beginning.
        assertEquals(SplashScreenActivity.class.getName(), Screens.follow(main).getClass().getName());
    }
}
