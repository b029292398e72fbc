package app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvoto.mobile_terminal.activities.LoginActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.helpers.PrefsUtils;
import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void aNewUserStartsAtTheLoginAndLogsIn() {
        Activity login = Screens.launch();
        assertTrue(login instanceof LoginActivity);

        Screens.type(login, ViewIds.username_input, "anna");
        Screens.type(login, ViewIds.password_input, "Anna-2024");
        Screens.click(login, ViewIds.login_button);
        // A first login offers biometric login; this user declines.
        Screens.dialog(login.getString(StringIds.biometric_setup_title)).findViewById(ViewIds.btn_negative).performClick();
        Activity main = Screens.follow(login);

        assertTrue(main instanceof MainActivity);
        assertEquals("anna", PrefsUtils.getStringPref(main, "username_current_user"));
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
    }
}
