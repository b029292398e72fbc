/*
 * Drives the login and account flows under Robolectric, from the launcher through the screens,
 * with views found by id and dialogs answered by their buttons. The Backend rule gives each test a
 * local server whose state is read back: accounts, reset codes, contact mails, subscribed devices
 * and payment type. backendAccepts logs in over plain HTTP with another device id, so a changed,
 * new or locked password is proved on the server and not only on screen. Helpers share one
 * pattern: act on a view, then call Backend.await before returning. signIn chains logIn, declining
 * the biometric offer, following to the main screen and waiting for the stations tab fragment.
 */
package jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.zenvoto.mobile_terminal.R;
import com.zenvoto.mobile_terminal.activities.LoginActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.helpers.PrefsUtils;
import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

/** J2-J11: the login and account jobs, from the launcher through the screens against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * As a JUnit rule on a public field, the backend is set up and torn down around each test; the
     * tests read backend.server and backend.app from it.
     */
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void logInAnswersEmptyFieldsWrongCredentialsLockoutAndOpenSession() throws IOException {
        Activity login = Screens.launch();
        Screens.click(login, ViewIds.login_button);
        // Submitting with both fields empty must show the empty-fields dialog before any login
        // request.
        ok(login.getString(StringIds.empty_fields_title));

        // The first two wrong passwords each answer with the plain login-failed dialog.
        for (int attempt = 1; attempt <= 2; attempt++) {
            logIn(login, "anna", "wrong");
            ok(login.getString(StringIds.login_failed_title));
        }
        logIn(login, "anna", "wrong");
        // The third wrong attempt shows the lockout message instead, formatted here with the
        // arguments 5 and 0.
        ok(String.format(login.getString(StringIds.locked_out_message), 5, 0));
        // Even the right password is refused by the server after the lockout, also from another
        // device.
        assertFalse(backendAccepts("anna", "Anna-2024"));

        // ben is still signed in on another device: the app asks, then signs in anyway.
        assertTrue(backendAccepts("ben", "Ben-2024"));
        // The second account already got a session from device-2 just above, so the app first
        // shows the open-session dialog, which ok confirms.
        logIn(login, "ben", "Ben-2024");
        ok(login.getString(StringIds.open_session_title));
        Screens.dialog(login.getString(StringIds.biometric_setup_title)).findViewById(ViewIds.btn_negative).performClick();
        Activity main = Screens.follow(login);
        assertTrue(main instanceof MainActivity);
        // The signed-in account is stored under username_current_user.
        assertEquals("ben", PrefsUtils.getStringPref(main, "username_current_user"));
    }

    @Test
    public void loginDataReachesOnlyTheShownLoginScreenAfterARecreation() {
        // The screen is recreated before the broadcast, so the data must reach the fragment of the
        // new activity.
        Activity login = Screens.recreate(Screens.launch());
        Screens.fragment(login, "LOGIN_FRAGMENT");
        // A local "LoginData" broadcast with username and password signs in without typing into
        // the fields.
        LocalBroadcastManager.getInstance(login).sendBroadcast(
                new Intent("LoginData").putExtra("username", "anna").putExtra("password", "Anna-2024"));
        Backend.await(() -> true);
        Screens.dialog(login.getString(StringIds.biometric_setup_title)).findViewById(ViewIds.btn_negative).performClick();
        assertTrue(Screens.follow(login) instanceof MainActivity);
    }

    @Test
    public void guestPicksOtherPaymentAndContinuesAsGuest() {
        // The cast is needed to call LoginActivity's own handleMenuItem.
        LoginActivity login = (LoginActivity) Screens.launch();
        // LoginActivity hides its payment item on purpose: the item goes to the activity's own handler.
        login.handleMenuItem(menuItem(login, ViewIds.navigation_view, ViewIds.menu_payment));
        Screens.fragment(login, "CHANGE_PAYMENT_FRAGMENT");
        Screens.click(login, ViewIds.btnOtherPayments);
        Screens.fragment(login, "LOGIN_FRAGMENT");
        // Choosing other payments is stored as OTHER_PAYMENT in payment_type_value.
        assertEquals("OTHER_PAYMENT", PrefsUtils.getStringPref(login, "payment_type_value"));

        assertEquals(View.VISIBLE, Screens.view(login, ViewIds.payment_button).getVisibility());
        Screens.click(login, ViewIds.payment_button);
        // Confirming the register-choice dialog continues as a guest.
        ok(login.getString(StringIds.register_choice_message));
        Activity main = Screens.follow(login);
        assertTrue(PrefsUtils.getBooleanPref(main, "guest_mode_active"));
        // A guest session hides card management in the main drawer.
        assertFalse(menuItem(main, ViewIds.nav_view, ViewIds.action_manage_cards).isVisible());
    }

    @Test
    public void biometricLoginIsOfferedAfterAFirstLoginAndSignsInWithTheSavedCredentials() throws Exception {
        Activity login = Screens.launch();
        logIn(login, "anna", "Anna-2024");
        // A first login offers biometric setup; ok accepts it here, unlike signIn, which declines.
        ok(login.getString(StringIds.biometric_setup_title));
        Activity main = Screens.follow(login);
        drawer(main, ViewIds.nav_view, ViewIds.action_logout);
        login = Screens.follow(main);

        // After setup was accepted and the user logged out, the login screen offers the biometric
        // button.
        View button = Screens.view(login, ViewIds.biometric_login_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        succeed(login);
        // The saved username is filled in once the prompt succeeds.
        assertEquals("anna", ((TextView) Screens.view(login, ViewIds.username_input)).getText().toString());
        assertTrue(Screens.follow(login) instanceof MainActivity);
    }

    @Test
    public void registerByEmailChecksEachFieldThenTheServer() throws IOException {
        Activity login = Screens.launch();
        TextView register = Screens.view(login, ViewIds.register_button);
        // The register text's colour must differ from Screens.ground of the same view.
        assertNotEquals(Screens.ground(register), register.getCurrentTextColor());
        Screens.click(login, ViewIds.register_button);
        Screens.fragment(login, "SELECT_REGISTER_TYPE_FRAGMENT");
        assertEquals(View.VISIBLE, Screens.view(login, ViewIds.back_button).getVisibility());
        Screens.click(login, ViewIds.back_button);
        Screens.fragment(login, "LOGIN_FRAGMENT");
        Screens.click(login, ViewIds.register_button);
        Screens.fragment(login, "SELECT_REGISTER_TYPE_FRAGMENT");
        // On the register-type screen, the register_button id selects the e-mail registration
        // form.
        Screens.click(login, ViewIds.register_button);
        Screens.fragment(login, "REGISTER_CUSTOMER_FRAGMENT");
        assertEquals(login.getString(StringIds.registration_title), ((TextView) Screens.view(login, ViewIds.toolbar_title)).getText().toString());
        Screens.type(login, ViewIds.first_name_input, "Erik");
        Screens.type(login, ViewIds.last_name_input, "Berg");

        // Each call breaks one field and expects its dialog: an address without a domain, a too
        // short password, a differing confirmation, unticked terms, an address already in use, and
        // then a valid form.
        register(login, "erik@", "Erik-2024", "Erik-2024", true, StringIds.invalid_email_title);
        register(login, "erik@example.org", "short", "short", true, StringIds.invalid_password_title);
        register(login, "erik@example.org", "Erik-2024", "Erik-2025", true, StringIds.password_mismatch_title);
        register(login, "erik@example.org", "Erik-2024", "Erik-2024", false, StringIds.terms_not_accepted_title);
        register(login, "anna@example.org", "Erik-2024", "Erik-2024", true, StringIds.email_in_use_title);
        register(login, "erik@example.org", "Erik-2024", "Erik-2024", true, StringIds.registration_success_title);
        Screens.fragment(login, "LOGIN_FRAGMENT");
        // The new account can log in on the server with its e-mail address.
        assertTrue(backendAccepts("erik@example.org", "Erik-2024"));
    }

    @Test
    public void forgotPasswordChecksTheMailedCodeAndSetsANewPassword() throws IOException {
        Activity login = Screens.launch();
        Screens.click(login, ViewIds.forgot_password);
        Screens.fragment(login, "FORGOT_PASSWORD_FRAGMENT");
        Screens.type(login, R.id.email_input, "anna@example.org");
        Screens.click(login, R.id.send_email_button);
        // A one-element array lets the lambda hand back the dialog it finds.
        Dialog[] code = new Dialog[1];
        // Waits until the code dialog fragment exists and its dialog is both created and showing.
        Backend.await(() -> {
            DialogFragment f = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("CONFIRMATION_CODE_DIALOG");
            return f != null && (code[0] = f.getDialog()) != null && code[0].isShowing();
        });

        ((TextView) code[0].findViewById(R.id.code_input)).setText("000000");
        code[0].findViewById(R.id.submit_button).performClick();
        TextView message = code[0].findViewById(R.id.message_tv);
        // A wrong code keeps the dialog open and shows the invalid-code message in it.
        Backend.await(() -> message.getText().toString().equals(login.getString(R.string.error_invalid_code)));

        ((TextView) code[0].findViewById(R.id.code_input)).setText(backend.server.resetCode("anna"));
        // Resubmits with the reset code the server actually issued, which moves on to the
        // change-password screen.
        code[0].findViewById(R.id.submit_button).performClick();
        Screens.fragment(login, "CHANGE_PASSWORD_FRAGMENT");
        Screens.type(login, ViewIds.newPasswordInput, "Anna-2025");
        Screens.type(login, ViewIds.confirmPasswordInput, "Anna-2025");
        Screens.click(login, ViewIds.submitButton);
        ok(login.getString(StringIds.passwordChangedTitle));
        Screens.fragment(login, "LOGIN_FRAGMENT");
        // The new password works on the server, not only in the app.
        assertTrue(backendAccepts("anna", "Anna-2025"));
    }

    @Test
    public void changePasswordWhenSignedInChecksTheConfirmation() throws IOException {
        Activity main = signIn(Screens.launch(), "anna", "Anna-2024");
        drawer(main, ViewIds.nav_view, ViewIds.action_change_password);
        Screens.fragment(main, "CHANGE_PASSWORD_FRAGMENT");
        Screens.type(main, ViewIds.oldPasswordInput, "Anna-2024");
        Screens.type(main, ViewIds.newPasswordInput, "Anna-2025");
        // The confirmation deliberately differs from the new password.
        Screens.type(main, ViewIds.confirmPasswordInput, "Anna-2026");
        Screens.click(main, ViewIds.submitButton);
        ok(main.getString(StringIds.passwordMismatchTitle));

        Screens.type(main, ViewIds.confirmPasswordInput, "Anna-2025");
        Screens.click(main, ViewIds.submitButton);
        ok(main.getString(StringIds.passwordChangedTitle));
        // A successful change ends at the login screen.
        assertTrue(Screens.follow(main) instanceof LoginActivity);
        assertTrue(backendAccepts("anna", "Anna-2025"));
    }

    @Test
    public void contactFormFromBothDrawersChecksItsFields() {
        Activity login = Screens.launch();
        drawer(login, ViewIds.navigation_view, ViewIds.menu_contact);
        Screens.fragment(login, "CONTACT_FRAGMENT");
        // An empty form is refused with the incomplete-form dialog.
        Screens.click(login, ViewIds.SUBMIT_BUTTON);
        ok(login.getString(StringIds.INCOMPLETE_FORM_TITLE));
        Screens.type(login, ViewIds.FIRST_NAME_FIELD, "Eva");
        Screens.type(login, ViewIds.LAST_NAME_FIELD, "Ek");
        Screens.type(login, ViewIds.EMAIL_FIELD, "eva@");
        Screens.type(login, ViewIds.PHONE_FIELD, "+49 30 1234");
        Screens.click(login, ViewIds.SUBMIT_BUTTON);
        ok(login.getString(StringIds.INVALID_EMAIL_TITLE));
        Screens.type(login, ViewIds.EMAIL_FIELD, "eva@example.org");
        Screens.click(login, ViewIds.SUBMIT_BUTTON);
        // The backend still records the mail, so the content of the mail is checked there.
        ok(login.getString(StringIds.REQUEST_ERROR_TITLE));
        assertEquals("eva@example.org", backend.server.lastContactMail().get("Email"));

        // Signed in, the form starts with the user's name and e-mail.
        drawer(login, ViewIds.navigation_view, ViewIds.menu_login);
        // Logs in from the login screen reached through the drawer's login item.
        Activity main = signIn(login, "anna", "Anna-2024");
        drawer(main, ViewIds.nav_view, ViewIds.action_contact);
        Screens.fragment(main, "CONTACT_FRAGMENT");
        Screens.type(main, ViewIds.PHONE_FIELD, "+49 30 5678");
        Screens.click(main, ViewIds.SUBMIT_BUTTON);
        ok(main.getString(StringIds.REQUEST_ERROR_TITLE));
        // The signed-in form fills name and e-mail from the account, and the phone field's text
        // arrives as Message.
        assertEquals(Map.of("FirstName", "Anna", "LastName", "Berg", "Email", "anna@example.org", "Message", "+49 30 5678"),
                backend.server.lastContactMail());
    }

    @Test
    public void settingsSwitchBiometricsAndPushNotifications() throws Exception {
        Activity main = signIn(Screens.launch(), "anna", "Anna-2024");
        drawer(main, ViewIds.nav_view, ViewIds.action_settings);
        Screens.fragment(main, "SETTINGS_FRAGMENT");
        Switch loginBiometrics = Screens.view(main, ViewIds.loginBiometricsSwitch);
        // Turning on the switch starts a biometric prompt; only after succeed do the switch and
        // its preference turn on.
        press(loginBiometrics);
        succeed(main);
        assertTrue(loginBiometrics.isChecked() && PrefsUtils.getBooleanPref(main, "login_biometrics_auth_enabled"));
        Switch pinBiometrics = Screens.view(main, ViewIds.pinBiometricsSwitch);
        press(pinBiometrics);
        succeed(main);
        assertTrue(pinBiometrics.isChecked() && PrefsUtils.getBooleanPref(main, "pin_biometrics_auth_enabled"));

        // SDK 35 hides the push switch (the code shows it below API 33 only); it is pressed here all the same.
        Switch push = Screens.view(main, ViewIds.notificationsSwitch);
        press(push);
        // Waits until the switch is enabled again and the server lists exactly one subscribed
        // device for the account.
        Backend.await(() -> push.isEnabled() && backend.server.subscribedDevices("anna").size() == 1);
        assertTrue(PrefsUtils.getBooleanPref(main, "device_notifications_enabled"));
        press(push);
        // A second press unsubscribes, leaving no device.
        Backend.await(() -> push.isEnabled() && backend.server.subscribedDevices("anna").isEmpty());
        assertFalse(PrefsUtils.getBooleanPref(main, "device_notifications_enabled"));
    }

    @Test
    public void aboutScreenShowsTheAppAndItsVersion() {
        LoginActivity login = (LoginActivity) Screens.launch();
        // LoginActivity hides its about item on purpose: the item goes to the activity's own handler.
        login.handleMenuItem(menuItem(login, ViewIds.navigation_view, ViewIds.menu_about));
        View about = Screens.fragment(login, "ABOUT_FRAGMENT").getView();
        assertTrue(Screens.contains(about, login.getString(StringIds.app_name)));
        // The about screen must show the version text "1.0".
        assertTrue(Screens.contains(about, "1.0"));
    }

    @Test
    public void paymentTypeChangesOnTheServerWhenSignedIn() {
        // ben's account pays by online card; the app starts with fuel cards, and so does his session.
        MainActivity main = (MainActivity) signIn(Screens.launch(), "ben", "Ben-2024");
        // MainActivity hides its payment item on purpose: the item goes to the activity's own handler.
        main.onMenuItemSelected(menuItem(main, ViewIds.nav_view, ViewIds.action_change_payment));
        Screens.fragment(main, "CHANGE_PAYMENT_FRAGMENT");
        assertEquals(View.VISIBLE, Screens.view(main, ViewIds.imFuelCardStatus).getVisibility());
        Screens.click(main, ViewIds.btnOtherPayments);
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
        // Choosing other payments while signed in returns to the stations tabs and stores
        // OTHER_PAYMENT.
        assertEquals("OTHER_PAYMENT", PrefsUtils.getStringPref(main, "payment_type_value"));
    }

    // ---- helpers ----

    /** Logs in from the login screen, declines the biometric offer and returns the main screen. */
    private static Activity signIn(Activity login, String user, String password) {
        logIn(login, user, password);
        Screens.dialog(login.getString(StringIds.biometric_setup_title)).findViewById(ViewIds.btn_negative).performClick();
        Activity main = Screens.follow(login);
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
        return main;
    }

    private static MenuItem menuItem(Activity activity, int navigation, int item) {
        // Only looks the item up; nothing is invoked.
        return ((NavigationView) Screens.view(activity, navigation)).getMenu().findItem(item);
    }

    /** Picks a shown item of the drawer. */
    private static void drawer(Activity activity, int navigation, int item) {
        // performIdentifierAction returns true only when it invoked the item, so a missing or
        // unhandled item fails here.
        assertTrue(((NavigationView) Screens.view(activity, navigation)).getMenu().performIdentifierAction(item, 0));
        Backend.await(() -> true);
    }

    /** A touch on the switch: pressed while it is clicked. */
    private static void press(Switch control) {
        // A disabled switch would ignore the click, so it must be enabled first.
        assertTrue(control.isEnabled());
        // Setting pressed before the click and clearing it after means the switch reports
        // isPressed() while its click runs.
        control.setPressed(true);
        control.performClick();
        control.setPressed(false);
        Backend.await(() -> true);
    }

    /**
     * There is no sensor under Robolectric: the prompt's success goes to the callback the screen gave its
     * BiometricPrompt, which the library keeps in the activity's BiometricViewModel.
     */
    private static void succeed(Activity activity) throws Exception {
        // Getting the view model from the activity's ViewModelProvider returns the instance the
        // screen's prompt already uses, not a new one.
        BiometricViewModel model = new ViewModelProvider((FragmentActivity) activity).get(BiometricViewModel.class);
        // getClientCallback is called through reflection with setAccessible.
        Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        // The result is built by reflection too, with a null CryptoObject and the biometric result
        // type.
        Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        ((BiometricPrompt.AuthenticationCallback) callback.invoke(model))
                .onAuthenticationSucceeded(result.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        Backend.await(() -> true);
    }

    private static void register(Activity login, String email, String password, String confirmation, boolean terms, int answer) {
        Screens.type(login, ViewIds.email_input, email);
        Screens.type(login, ViewIds.password_input, password);
        Screens.type(login, ViewIds.confirm_password_input, confirmation);
        ((CheckBox) Screens.view(login, ViewIds.terms_checkbox)).setChecked(terms);
        // The form takes one submit a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Submits only after the main looper has advanced one second.
        Screens.click(login, ViewIds.submit_button);
        ok(login.getString(answer));
    }

    private static void logIn(Activity login, String user, String password) {
        Screens.type(login, ViewIds.username_input, user);
        Screens.type(login, ViewIds.password_input, password);
        Screens.click(login, ViewIds.login_button);
    }

    /** Waits for the dialog showing the text and presses its first button. */
    private static void ok(String text) {
        // The positive button's text colour must differ from Screens.ground of the same view.
        TextView button = Screens.dialog(text).findViewById(ViewIds.btn_positive);
        assertNotEquals(Screens.ground(button), button.getCurrentTextColor());
        button.performClick();
        Backend.await(() -> true);
    }

    /** Whether the backend signs the user in with the password, from another device. */
    private boolean backendAccepts(String user, String password) throws IOException {
        // Posts a form login straight to the server's account login endpoint, outside the app.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.server.baseUrl() + "/api/controllers/account/login").openConnection();
        // The Basic token is the app's basicAuthToken string resource.
        c.setRequestProperty("Authorization", "Basic " + backend.app.getString(StringIds.basicAuthToken));
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("GrantType=password&TryAgainLogin=true&DeviceIMEI=device-2&Username=" + user + "&Password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // True when the body contains a success status; an HTTP error status makes getInputStream
        // throw, and the IOException is passed on.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":\"success\"");
    }
}
