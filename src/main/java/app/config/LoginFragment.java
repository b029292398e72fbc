/*
 * Drives the sign-in screen. onCreateView binds the fields, the hint bottom sheet, the biometric
 * button and the navigation buttons. Every login path (login button, keyboard Done, biometric
 * success, local broadcast) ends in attemptLogin, which hands the credentials to LoginRequests.
 * Results come back through onLoggedIn and onGuestLoggedIn, which either show an error dialog or
 * write the session to shared preferences and copy its trip values into static fields. Those
 * statics, with the static isPaused and wasLoggedIn flags, let a login that finishes while paused
 * be completed from onResume through offerBiometricSetup and finishLogin, which starts the main
 * screen and finishes the host activity.
 */
package app.config;

import app.api.LoginRequests;

import res.AnimRes;
import res.AttrIds;
import res.DrawableIds;
import res.ImageIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.ToolbarListener;
import host.HostActivityCallbacks;
import host.RefuelHost;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.passwordreset.ForgotPasswordFragment;
import app.registration.ServiceCardStartFragment;

import app.helpers.BiometricHelper;
import app.helpers.DialogFactory;
import app.helpers.FieldValidator;
import app.helpers.NetworkUtils;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.helpers.ViewUtils;

import app.model.ApiResult;
import app.model.FuelPump;
import app.model.GasStation;
import app.model.UserSession;

import config.AppConfig;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import java.util.concurrent.Executor;

/**
 * Login screen: collects credentials, validates connectivity, handles biometric
 * sign-in, guest mode, and routes to registration or password-reset flows.
 */
public class LoginFragment extends Fragment implements LoginCallback {

    // User session values passed on to the main screen
    private static String userId, transactionGuid, transactionMatchCode;
    /**
     * Like the other session statics, this is set by onLoggedIn or saveSessionData and read by
     * finishLogin when it builds the main-screen intent. Being static, the value outlives a
     * recreated fragment instance.
     */
    private static GasStation selectedStation;
    private static FuelPump selectedPump;
    private static String evseId;
    private static String directId;

    // Cleared when the registration flow is opened; onResume only continues a finished login while set
    public static Boolean autoLoginEnabled = true;

    // Set while the fragment is paused or stopped
    private static boolean isPaused = false;

    // Set after a successful login whose completion is still pending
    private static boolean wasLoggedIn = false;

    // UI references
    private EditText usernameField;
    private EditText passwordField;
    private Button paymentButton;
    /**
     * Shows either the hint icon or the clear icon. The text watchers swap the image and the
     * matching hint flag together.
     */
    private AppCompatImageView usernameClearIcon;
    private AppCompatImageView passwordClearIcon;

    // Tracks whether the hint button acts as "show hint" or "clear field"
    private boolean usernameHintEnabled;
    /**
     * Both hint flags start true in onCreateView when the hint mode is not "none". The click
     * handlers read them to decide between showing a hint and emptying the field.
     */
    private boolean passwordHintEnabled;

    // Bottom sheet hint panel views
    private View bottomSheetOverlay;
    /**
     * Made visible only while the sheet's slide offset is above zero.
     */
    private View bottomSheetPanel;
    /**
     * Looked up in the activity's view hierarchy rather than the fragment's, so it stays null when
     * there is no host activity at view creation.
     */
    private View bottomSheetShadow;

    // Activity reference used for starting activities and accessing FragmentManager
    private FragmentActivity hostActivity;

    // Dialogs shown during the login process
    private AlertDialog emptyFieldsDialog;
    /**
     * Built once per view creation by createNetworkErrorDialog and reused. The other dialogs are
     * rebuilt each time they are shown, except infoDialog, which is cached after its first
     * creation.
     */
    private AlertDialog networkErrorDialog;
    private AlertDialog lockedOutDialog;
    private AlertDialog settingsDialog;
    private AlertDialog infoDialog;
    private AlertDialog biometricPromptDialog;
    private AlertDialog logoutDialog;
    private AlertDialog faceErrorDialog;
    private AlertDialog registerChoiceDialog;
    private AlertDialog sessionExpiredDialog;

    // Biometric authentication objects
    private BiometricPrompt biometricPrompt;
    /**
     * Both biometric objects are replaced on every call of setupBiometricPrompt, so the face-error
     * retry reuses the pair built last.
     */
    private BiometricPrompt.PromptInfo biometricPromptInfo;

    // Sends the login requests
    private LoginRequests loginPresenter;

    // Receives credentials sent with the local "LoginData" broadcast and logs in with them
    private final BroadcastReceiver loginDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Both extras must be present. A broadcast missing either one is ignored, and the
            // receiver stays registered for the next one.
            if (intent == null) return;
            String user = intent.getStringExtra("username");
            String pass = intent.getStringExtra("password");
            if (user == null || pass == null) return;

            // The fields are filled first because attemptLogin reads its credentials from the
            // EditTexts, not from the intent.
            usernameField.setText(user);
            passwordField.setText(pass);
            attemptLogin(false);
            // The receiver removes itself after the first complete message, so later LoginData
            // broadcasts go unhandled until onCreateView registers it again.
            LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(loginDataReceiver);
        }
    };

    // ---- Click handler: open-session dialog positive button, retries the login ----
    private void onNetworkRetry(View v) {
        // Only this path, the positive answer to the open-session dialog, passes true through to
        // LoginRequests.logIn. Every other caller passes false.
        networkErrorDialog.dismiss();
        attemptLogin(true);
    }

    // ---- Click handler: open-session dialog dismiss button ----
    private void onNetworkErrorDismiss(View v) {
        networkErrorDialog.dismiss();
    }

    // ---- Click handler: session expired dialog dismiss button ----
    private void onSessionExpiredDismiss(View v) {
        sessionExpiredDialog.dismiss();
    }

    // ---- Click handler: locked-out dialog dismiss button ----
    private void onLockedOutDismiss(View v) {
        lockedOutDialog.dismiss();
    }

    // ---- Keyboard "Done" action on password field to trigger login ----
    private boolean onPasswordSubmitted(TextView v, int actionId, KeyEvent event) {
        // Other editor actions are ignored. Returning false reports the action as not consumed, so
        // the editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin(false);
        }
        return false;
    }

    // ---- Click handler: primary "Login" action button ----
    private void onLoginClicked(View v) {
        attemptLogin(false);
    }

    // ---- Click handler: register-choice dialog guest button ----
    private void onRegisterChoiceConfirmed(View v) {
        // The guest path skips the credential fields entirely.
        registerChoiceDialog.dismiss();
        openGuestSession();
    }

    // ---- Click handler: register-choice dialog register button ----
    private void onRegisterClicked(View v) {
        registerChoiceDialog.dismiss();
        // Clearing this static flag stops onResume from completing a pending login when the user
        // returns from registration. Nothing in this class sets it back to true.
        autoLoginEnabled = false;
        ServiceCardStartFragment fragment = new ServiceCardStartFragment();
        // Replacing the container and adding the transaction to the back stack under the same tag
        // lets back navigation return to this login screen.
        hostActivity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(AnimRes.enter, AnimRes.exit, AnimRes.pop_enter, AnimRes.pop_exit)
                .replace(ViewIds.fragment_container, fragment, "SELECT_REGISTER_TYPE_FRAGMENT").addToBackStack("SELECT_REGISTER_TYPE_FRAGMENT").commit();
    }

    // ---- Click handler: payment button shows the register-choice dialog ----
    private void showRegisterChoice(View v) {
        // A fresh dialog is created on each click. Its first button opens a guest session and its
        // second goes to registration.
        registerChoiceDialog = DialogFactory.createDialogWithTwoButtons(
                hostActivity,
                getResources().getString(StringIds.dialog_title),
                getResources().getString(StringIds.register_choice_message),
                getResources().getString(StringIds.continue_as_guest),
                this::onRegisterChoiceConfirmed,
                getResources().getString(StringIds.register),
                this::onRegisterClicked);
        registerChoiceDialog.show();
    }

    // ---- Click handler: save server URL override to shared prefs ----
    private void onServerUrlSaved(EditText urlField, View v) {
        // The raw text is stored even when empty. Only the in-memory value falls back to the
        // built-in default endpoint when the field is blank.
        PrefsUtils.putStringPref(getContext(), "user_server_url", urlField.getText().toString());
        String url = urlField.getText().toString();
        PaymentConfig.paymentMethod = url.equals("")
                ? "https://staging.example/WebAPI" : url;
    }

    // ---- Click handler: navigate to the service-card registration flow ----
    private void onRegisterButtonClicked(View v) {
        // Same navigation as the register-choice dialog's register button, reached directly from
        // the register button.
        autoLoginEnabled = false;
        ServiceCardStartFragment fragment = new ServiceCardStartFragment();
        hostActivity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(AnimRes.enter, AnimRes.exit, AnimRes.pop_enter, AnimRes.pop_exit)
                .replace(ViewIds.fragment_container, fragment, "SELECT_REGISTER_TYPE_FRAGMENT").addToBackStack("SELECT_REGISTER_TYPE_FRAGMENT").commit();
    }

    // ---- Click handler: navigate to the forgot-password fragment ----
    private void onForgotPasswordClicked(View v) {
        // Navigation needs the activity's fragment manager, so nothing happens when the fragment
        // has no host activity.
        if (hostActivity != null) {
            ForgotPasswordFragment fragment = new ForgotPasswordFragment();
            hostActivity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(AnimRes.enter, AnimRes.exit, AnimRes.pop_enter, AnimRes.pop_exit)
                    .replace(ViewIds.fragment_container, fragment, "FORGOT_PASSWORD_FRAGMENT").addToBackStack("FORGOT_PASSWORD_FRAGMENT").commit();
        }
    }

    // ---- Click handler: biometric login shortcut button ----
    private void onBiometricButtonClicked(View v) {
        startBiometricLogin();
    }

    // ---- Click handler: collapse bottom sheet panel ----
    private static void collapseBottomSheet(BottomSheetBehavior behavior, View v) {
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    // ---- Click handler: dismiss informational hint dialog ----
    private void onInfoDialogDismiss(View v) {
        infoDialog.dismiss();
    }

    // ---- Helper: shows the username hint or clears the username field ----
    private void onUsernameHintClicked(TextView hintText, ImageView hintImage, BottomSheetBehavior sheet, View v) {
        // The flag is true while the field is empty, so the icon shows a hint then. Once the field
        // has text, the same click clears it instead.
        if (usernameHintEnabled) {
            // The mode comes from a string resource and is handled as "dialog" or "bottom_sheet".
            // Any other value does nothing here.
            String hintAction = getString(StringIds.username_hint_mode);
            if (hintAction.equals("dialog")) {
                // The dialog is built once and cached in infoDialog. The typed array's first entry
                // decides between an image dialog and a plain OK dialog, with -1 as the sentinel
                // for no resource.
                if (infoDialog == null) {
                    TypedArray attrs = getResources().obtainTypedArray(AttrIds.username_hint_images);
                    int iconRes = attrs.getResourceId(0, -1);
                    if (iconRes != -1) {
                        infoDialog = DialogFactory.createImageDialog(getContext(), getString(StringIds.dialog_title), getString(StringIds.username_hint_message), iconRes);
                    } else {
                        infoDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                                getResources().getString(StringIds.dialog_title),
                                getResources().getString(StringIds.username_hint_message),
                                getResources().getString(StringIds.ok),
                                this::onInfoDialogDismiss, null, null);
                    }
                }
                infoDialog.show();
            } else if (hintAction.equals("bottom_sheet")) {
                TypedArray attrs = getResources().obtainTypedArray(AttrIds.username_hint_images);
                int iconRes = attrs.getResourceId(0, -1);
                // Without an image in the typed array, the bottom-sheet mode does nothing. The
                // dialog mode instead falls back to text only.
                if (iconRes != -1) {
                    hintText.setText(getString(StringIds.username_hint_text));
                    hintImage.setVisibility(View.VISIBLE);
                    hintImage.setImageResource(iconRes);
                    sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        } else {
            // Emptying the field fires the text watcher, which turns the icon back into the hint
            // icon and sets the flag again.
            usernameField.setText("");
        }
    }

    // ---- Helper: shows the password hint or clears the password field ----
    private void onPasswordHintClicked(TextView hintText, ImageView hintImage, BottomSheetBehavior sheet, View v) {
        if (passwordHintEnabled) {
            // Only the "bottom_sheet" mode is handled for the password; a "dialog" setting shows
            // nothing.
            String hintAction = getString(StringIds.password_hint_mode);
            if (hintAction.equals("bottom_sheet")) {
                hintText.setText(getString(StringIds.password_hint_text));
                // The image view shared with the username hint is hidden, since the password hint
                // shows only text.
                hintImage.setVisibility(View.GONE);
                sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } else {
            passwordField.setText("");
        }
    }

    // ---- Click handler: close button collapses bottom sheet ----
    private static void collapseSheetOnClick(BottomSheetBehavior behavior, View v) {
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    // ---- UI task: tell host activity the logged-in username ----
    private void notifyHostUsername(UserSession session) {
        // The host activity must implement ToolbarListener, or this cast throws
        // ClassCastException. It receives the session's user name.
        if (hostActivity != null) {
            ((ToolbarListener) hostActivity).onUsernameChanged(session.getUserName());
        }
    }

    // ---- Key listener: finish activity when back is pressed on the login screen ----
    private boolean onBackKeyPressed(View v, int keyCode, KeyEvent event) {
        // 1 and 4 are KeyEvent.ACTION_UP and KeyEvent.KEYCODE_BACK, so only the release of the
        // back key closes the activity and is consumed. All other key events return false.
        if (event.getAction() == 1 && keyCode == 4) {
            if (hostActivity != null) {
                hostActivity.finish();
            }
            return true;
        }
        return false;
    }

    // ---- Click handler: open system settings from the no-network dialog ----
    private void onOpenSettingsClicked(Intent intent, View v) {
        // The intent opens the system settings screen; onResume builds it.
        settingsDialog.dismiss();
        hostActivity.startActivity(intent);
    }

    // ---- Click handler: cancel out of settings dialog without navigating ----
    private void onSettingsCancelled(View v) {
        settingsDialog.dismiss();
    }

    // ---- Click handler: dismiss empty-fields validation dialog ----
    private void onEmptyFieldsDismiss(View v) {
        emptyFieldsDialog.dismiss();
    }

    // ---- UI task: tell host activity the guest username ----
    private void notifyHostCredential(String errorCardNumber) {
        // Called on the UI thread from saveSessionData with the stored device id, which becomes
        // the toolbar name for a guest.
        if (hostActivity != null) {
            ((ToolbarListener) hostActivity).onUsernameChanged(errorCardNumber);
        }
    }

    // ---- Click handler: dismiss the login-failed dialog ----
    private void onLogoutDismiss(View v) {
        logoutDialog.dismiss();
    }

    // ---- Sends the guest login request and tells the host to show its progress state ----
    private void openGuestSession() {
        // The presenter is recreated lazily because onDestroyView sets it to null while the
        // fragment instance itself may live on.
        if (loginPresenter == null && getContext() != null) {
            loginPresenter = new LoginRequests(this, getContext());
        }
        loginPresenter.logInGuest();
        // The host must implement RefuelHost. The result handlers or finishLogin hide its progress
        // state again.
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).showProgress();
        }
    }

    // ---- Removes the saved location prefs ----
    private void clearLocationPrefs() {
        // Runs every time the login view is created, removing any saved coordinates.
        PrefsUtils.removePref(getContext(), "user_latitude");
        PrefsUtils.removePref(getContext(), "user_longitude");
        PrefsUtils.removePref(getContext(), "user_coordinates_saved");
    }

    // ---- Saves the entered credentials and sends the login request when both are filled ----
    private void attemptLogin(boolean isRetry) {
        // Without a connection the attempt ends silently. The no-network dialog is offered from
        // onResume, not here.
        if (!NetworkUtils.isNetworkConnected(hostActivity)) return;

        String userVal = usernameField.getText().toString();
        String passVal = passwordField.getText().toString();

        // Both values are written before the emptiness check, so an attempt with a blank field
        // still overwrites the stored pair. The biometric path later reads this pair back to log
        // in again.
        PrefsUtils.putStringPref(hostActivity, "last_login_username", userVal);
        PrefsUtils.putStringPref(hostActivity, "last_login_password", passVal);

        // Both fields must be non-empty. For example, a filled username with a blank password
        // shows the empty-fields dialog and sends nothing.
        if (userVal.length() > 0 && passVal.length() > 0) {
            if (loginPresenter == null && getContext() != null) {
                loginPresenter = new LoginRequests(this, getContext());
            }
            loginPresenter.logIn(userVal, passVal, isRetry);
            if (hostActivity != null) {
                ((RefuelHost) hostActivity).showProgress();
            }
        } else if (hostActivity != null) {
            emptyFieldsDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                    getResources().getString(StringIds.empty_fields_title),
                    getResources().getString(StringIds.empty_fields_message),
                    getResources().getString(StringIds.ok),
                    this::onEmptyFieldsDismiss, null, null);
            emptyFieldsDialog.show();
        }
    }

    // ---- Persist the guest session values to shared prefs and finish the login ----
    private void saveSessionData(UserSession session) {
        // A guest result stores the same three token keys as a full login, but sets
        // guest_mode_active to true.
        PrefsUtils.putStringPref(getContext(), "refresh_token", session.getRefreshToken());

        PrefsUtils.putStringPref(getContext(), "access_token", session.getAccessToken());
        PrefsUtils.putStringPref(getContext(), "account_type", session.getAccountType());

        PrefsUtils.putBooleanPref(getContext(), "user_is_logged_in", true);
        PrefsUtils.putBooleanPref(getContext(), "guest_mode_active", true);

        // The device id already stored under device_id_key becomes the guest username, both in
        // prefs and on the toolbar.
        String deviceId = PrefsUtils.getStringPref(getContext(), "device_id_key");
        PrefsUtils.putStringPref(getContext(), "guest_username", deviceId);

        // runOnUiThread runs the toolbar update at once when already on the main thread and posts
        // it otherwise.
        hostActivity.runOnUiThread(() -> notifyHostCredential(deviceId));

        // The trip values go into the shared statics before finishLogin reads them.
        userId = session.getLogin();
        transactionGuid = session.getTransactionGuid();
        transactionMatchCode = session.getTransactionMatchCode();
        selectedStation = session.getStation();
        selectedPump = session.getPump();
        evseId = session.getEvseId();
        directId = session.getDirectId();

        // While paused, the main screen is not started. This path leaves wasLoggedIn unchanged, so
        // onResume does not pick up the guest login.
        if (!isPaused) {
            finishLogin();
        }
    }

    // ---- Clears the login tokens, shows the login-failed dialog and tells the host ----
    private void onSessionInvalid() {
        // Clearing happens only while the fragment is still attached. The access token, the
        // logged-in flag and the current username are removed, but the refresh token stays.
        if (hostActivity != null && isAdded()) {
            wasLoggedIn = false;
            PrefsUtils.removePref(getContext(), "access_token");
            PrefsUtils.putBooleanPref(getContext(), "user_is_logged_in", false);
            PrefsUtils.removePref(getContext(), "username_current_user");

            if (hostActivity != null) {
                logoutDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                        getResources().getString(StringIds.login_failed_title),
                        getResources().getString(StringIds.login_failed_message),
                        getResources().getString(StringIds.ok),
                        this::onLogoutDismiss, null, null);
                logoutDialog.show();
            }
        }
        // Progress is hidden whenever a host activity exists, even if the fragment is no longer
        // added.
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
    }

    // ---- Attaches the text-change listener that swaps the username hint icon ----
    private void setupUsernameListeners() {
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int begin, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int begin, int before, int count) {
                // An empty field shows the hint icon and enables hint mode. Any text, such as one
                // typed letter, switches to the clear icon so the next click empties the field.
                if (s.length() == 0) {
                    usernameClearIcon.setImageResource(ImageIds.ic_hint);
                    usernameHintEnabled = true;
                } else {
                    usernameClearIcon.setImageResource(DrawableIds.ic_clear);
                    usernameHintEnabled = false;
                }
            }
        });
    }

    // ---- Shows biometric-enrollment dialog after login if not yet asked ----
    private void offerBiometricSetup() {
        // Cleared first so that a later onResume does not offer the setup again for the same
        // login.
        wasLoggedIn = false;
        // Enrollment is offered only when the device can authenticate and the user has not yet
        // answered. Once either answer sets the checked flag, later logins go straight to
        // finishLogin.
        boolean shouldPrompt = BiometricHelper.canAuthenticate(hostActivity)
                && !PrefsUtils.getBooleanPref(getContext(), "login_biometrics_authorization_checked");

        if (shouldPrompt) {
            // Removing the five biometric keys resets any earlier PIN and biometric state before
            // the user answers.
            PrefsUtils.removePref(getContext(), "login_biometrics_authorization_checked");
            PrefsUtils.removePref(getContext(), "login_biometrics_auth_enabled");
            PrefsUtils.removePref(getContext(), "biometrics_pin_val_key");
            PrefsUtils.removePref(getContext(), "pin_biometrics_auth_checked");
            PrefsUtils.removePref(getContext(), "pin_biometrics_auth_enabled");

            biometricPromptDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                    getResources().getString(StringIds.biometric_setup_title),
                    getResources().getString(StringIds.biometric_setup_message),
                    getResources().getString(StringIds.biometric_setup_accept),
                    this::onBiometricEnabled,
                    getResources().getString(StringIds.biometric_setup_decline),
                    this::onBiometricDisabled);
            biometricPromptDialog.show();
        } else {
            finishLogin();
        }
    }

    // ---- Configures and launches the biometric authentication prompt ----
    private void startBiometricLogin() {
        // The prompt and its info are rebuilt on every call. Authentication starts only when both
        // stored flags are true, which onBiometricEnabled sets.
        setupBiometricPrompt();
        if (PrefsUtils.getBooleanPref(hostActivity, "login_biometrics_auth_enabled")
                && PrefsUtils.getBooleanPref(hostActivity, "login_biometrics_authorization_checked")) {
            biometricPrompt.authenticate(biometricPromptInfo);
        }
    }

    // ---- Starts the main screen, finishes the host activity and dismisses open dialogs ----
    private void finishLogin() {
        // The intent is built from the static session values written by onLoggedIn or
        // saveSessionData.
        Intent mainIntent = AppConfig.createMainIntent(
                hostActivity, userId, transactionGuid, transactionMatchCode,
                selectedStation, selectedPump, evseId, directId);
        startActivity(mainIntent);
        // Finishing the host activity removes the login screen from the task once the main screen
        // has started.
        hostActivity.finish();
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
        // Only the network-error, locked-out and settings dialogs are closed here.
        dismissPendingDialogs();
    }

    // ---- Creates the open-session dialog; its positive action retries the login ----
    private void createNetworkErrorDialog() {
        // The positive button retries with the retry flag set; the negative one just closes the
        // dialog.
        networkErrorDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                getResources().getString(StringIds.open_session_title),
                getResources().getString(StringIds.open_session_message),
                getResources().getString(StringIds.continue_login),
                this::onNetworkRetry,
                getResources().getString(StringIds.cancel),
                this::onNetworkErrorDismiss);
    }

    // ---- Dismisses any visible dialogs while the host activity is still alive ----
    private void dismissPendingDialogs() {
        // Dismissal is skipped when the host activity is missing or already destroyed.
        if (hostActivity == null || hostActivity.isDestroyed()) return;

        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
            networkErrorDialog.dismiss();
        }
        if (lockedOutDialog != null && lockedOutDialog.isShowing()) {
            lockedOutDialog.dismiss();
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

    // ---- Controls the semi-transparent overlay behind the bottom sheet ----
    private void applyBottomSheetOverlay(boolean show, float offset) {
        if (bottomSheetOverlay == null) return;

        if (show) {
            if (bottomSheetOverlay.getVisibility() != View.VISIBLE) {
                bottomSheetOverlay.setVisibility(View.VISIBLE);
            }
            // Alpha follows the offset from onSlide, which halves the slide offset: a sheet at 0.6
            // gives alpha 0.3, and a fully expanded sheet gives 0.5.
            bottomSheetOverlay.setAlpha(offset);

            if (bottomSheetShadow.getVisibility() != View.VISIBLE) {
                bottomSheetShadow.setVisibility(View.VISIBLE);
            }
            bottomSheetShadow.setAlpha(offset);
        } else {
            // Hiding uses GONE and leaves alpha as it was. The next show sets alpha again.
            bottomSheetOverlay.setVisibility(View.GONE);
            bottomSheetShadow.setVisibility(View.GONE);
        }
    }

    // ---- Shows the session-expired dialog and signals the host ----
    private void showSessionExpired() {
        // Reached when a failed result carries a response (see onLoggedIn). The dialog needs an
        // attached fragment, but progress is hidden regardless.
        if (hostActivity != null && isAdded()) {
            wasLoggedIn = false;
            sessionExpiredDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                    getResources().getString(StringIds.session_expired_title),
                    getResources().getString(StringIds.session_expired_message),
                    getResources().getString(StringIds.ok),
                    this::onSessionExpiredDismiss, null, null);
            sessionExpiredDialog.show();
        }
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
    }

    // ---- Shows the open-session dialog and signals host to exit loading state ----
    private void showNetworkErrorDialog() {
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
        // The dialog exists only after onCreateView has run createNetworkErrorDialog, and it is
        // not shown twice.
        if (networkErrorDialog != null && !networkErrorDialog.isShowing()) {
            networkErrorDialog.show();
        }
    }

    // ---- Shows a locked-out dialog with the lockout minute and second remaining ----
    private void showLockedOutDialog(int lockoutMinute, int lockoutSecond) {
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }

        // The message is a format string that takes the minute value first and the second value
        // second. onLoggedIn passes the session's remaining time and seconds locked out in that
        // order, so 2 and 30 are substituted as 2 then 30.
        String lockedOutMsg = String.format(
                getResources().getString(StringIds.locked_out_message), lockoutMinute, lockoutSecond);

        lockedOutDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                getResources().getString(StringIds.locked_out_title),
                lockedOutMsg,
                getResources().getString(StringIds.cancel),
                this::onLockedOutDismiss, null, null);
        lockedOutDialog.show();
    }

    // ---- Dismisses soft keyboard from whatever view currently has focus ----
    private void hideKeyboard() {
        if (hostActivity == null) return;

        // The keyboard is hidden through the focused view's window token. With no focused view
        // there is nothing to hide.
        View focusedView = hostActivity.getCurrentFocus();
        if (focusedView == null) return;

        InputMethodManager imm =
                (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    // ---- Creates BiometricPrompt callbacks and prompt info text ----
    private void setupBiometricPrompt() {
        // The main executor delivers all the callbacks below on the UI thread, so they can update
        // views and show dialogs directly.
        Executor executor = ContextCompat.getMainExecutor(hostActivity);

        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errCode, CharSequence message) {
                super.onAuthenticationError(errCode, message);
                // Only a timeout whose message is exactly "No face detected" gets a retry dialog.
                // Every other error, including timeouts with other text, is shown as a long toast.
                if (errCode == BiometricPrompt.ERROR_TIMEOUT && message.toString().equals("No face detected")) {
                    faceErrorDialog = DialogFactory.createDialogWithTwoButtons(
                            hostActivity,
                            getString(StringIds.biometric_failed),
                            (String) message,
                            getString(StringIds.retry),
                            this::onRetryClicked,
                            getString(StringIds.cancel),
                            this::onCancelClicked);
                    faceErrorDialog.show();
                } else {
                    Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
                }
            }

            private void onRetryClicked(View v) {
                faceErrorDialog.dismiss();
                // Retry reuses the prompt and info built by the same setupBiometricPrompt call.
                biometricPrompt.authenticate(biometricPromptInfo);
            }

            private void onCancelClicked(View v) {
                faceErrorDialog.dismiss();
            }

            @Override
            public void onAuthenticationFailed() {
                // A failed match only shows a toast; no login is attempted.
                super.onAuthenticationFailed();
                Toast.makeText(hostActivity, getString(StringIds.biometric_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(
                        hostActivity, getString(StringIds.biometric_success), Toast.LENGTH_LONG).show();
                // Success replays the last credentials saved by attemptLogin, so biometric login
                // sends the same username and password as the last manual attempt.
                usernameField.setText(PrefsUtils.getStringPref(hostActivity, "last_login_username"));
                passwordField.setText(PrefsUtils.getStringPref(hostActivity, "last_login_password"));
                attemptLogin(false);
            }
        });

        // With device credentials disallowed, BiometricPrompt requires a negative button text,
        // here taken from the subtitle string. Confirmation is requested after a passive match
        // such as a face.
        biometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(StringIds.biometric_prompt_title))
                .setNegativeButtonText(getString(StringIds.biometric_prompt_subtitle))
                .setDeviceCredentialAllowed(false)
                .setConfirmationRequired(true)
                .build();
    }

    // ---- Keyboard "Done" action on password field to attempt login ----
    private boolean onPasswordFieldAction(TextView v, int actionId, KeyEvent event) {
        // Behaves like onPasswordSubmitted: login on Done, and false so the action is not
        // consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin(false);
        }
        return false;
    }

    // ---- Text-watcher that swaps hint icon on password field, plus the Done action ----
    private void setupPasswordListeners() {
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int begin, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int begin, int before, int count) {
                // Mirrors the username watcher: an empty field shows the hint icon, and any text
                // shows the clear icon.
                if (s.length() == 0) {
                    passwordClearIcon.setImageResource(ImageIds.ic_hint);
                    passwordHintEnabled = true;
                } else {
                    passwordClearIcon.setImageResource(DrawableIds.ic_clear);
                    passwordHintEnabled = false;
                }
            }
        });

        // An EditText holds one editor action listener, so this replaces the one set in
        // onCreateView.
        passwordField.setOnEditorActionListener(this::onPasswordFieldAction);
    }

    // ---- Records that the user accepted biometric login and continues login ----
    private void onBiometricEnabled(View v) {
        biometricPromptDialog.dismiss();
        // Both answers set the checked flag, which stops offerBiometricSetup from asking again.
        PrefsUtils.putBooleanPref(getContext(), "login_biometrics_auth_enabled", true);
        PrefsUtils.putBooleanPref(getContext(), "login_biometrics_authorization_checked", true);
        finishLogin();
    }

    // ---- Records that the user declined biometric enrollment and continues login ----
    private void onBiometricDisabled(View v) {
        biometricPromptDialog.dismiss();
        // Declining stores false, which keeps the biometric button hidden on later views and makes
        // startBiometricLogin do nothing.
        PrefsUtils.putBooleanPref(getContext(), "login_biometrics_auth_enabled", false);
        PrefsUtils.putBooleanPref(getContext(), "login_biometrics_authorization_checked", true);
        finishLogin();
    }

    // ---- Callback from LoginRequests with either a success session or an error result ----
    @Override
    public void onLoggedIn(UserSession session, ApiResult result) {
        // A non-null result means the request failed and the session is not read. A result with a
        // response is treated as an expired session, and one without as an invalid login.
        if (result != null) {
            if (result.getResponse() != null) {
                showSessionExpired();
            } else {
                onSessionInvalid();
            }
            return;
        }

        // The status must be non-null, since switching on a null String throws
        // NullPointerException. Any unlisted value ends in onSessionInvalid.
        String status = session.getStatus();

        switch (status) {
            // The session's remaining time is passed as the minute and its seconds locked out as
            // the second.
            case "LockedOut" -> showLockedOutDialog(session.getRemainingTime(), session.getSecondsLockedOut());
            case "OpenSession" -> showNetworkErrorDialog();
            case "success" -> {
                // The flag is only set to true here. A list without "Charging Point" leaves any
                // earlier stored value unchanged.
                for (int i = 0; i < session.getFunctionsList().size(); i++) {
                    if (session.getFunctionsList().get(i).equals("Charging Point")) {
                        PrefsUtils.putBooleanPref(getContext(), "charging_stations_available", true);
                    }
                }

                String notifPref = PrefsUtils.getStringPref(getContext(), "device_allow_notifications");
                // An empty value or the text "null" is normalised to "null"; any other stored
                // value is kept.
                if (notifPref.isEmpty() || notifPref.equals("null")) {
                    PrefsUtils.putStringPref(getContext(), "device_allow_notifications", "null");
                }

                PrefsUtils.putBooleanPref(getContext(), "has_news_flag", session.isHasNews());
                PrefsUtils.putBooleanPref(getContext(), "ignore_pin_flag", session.isIgnorePin());
                PrefsUtils.putStringPref(getContext(), "mandator_guid_key", session.getMandatorGuid());

                Gson gson = new Gson();
                String guidsJson = gson.toJson(session.getMandatorGuids());
                PrefsUtils.putStringPref(getContext(), "mandator_guid_array_list_key", guidsJson);
                PrefsUtils.putStringPref(getContext(), "user_guid_key", session.getUserGuid());

                // The alias flag is written only while user_has_alias_checked is false. After
                // that, the stored value is kept.
                if (!PrefsUtils.getBooleanPref(getContext(), "user_has_alias_checked")) {
                    PrefsUtils.putBooleanPref(getContext(), "user_has_alias", session.isHasCardAlias());
                }

                PrefsUtils.putStringPref(getContext(), "user_first_name", session.getFirstName());
                PrefsUtils.putStringPref(getContext(), "user_last_name", session.getLastName());
                PrefsUtils.putStringPref(getContext(), "user_email", session.getEmail());

                PrefsUtils.putStringPref(getContext(), "refresh_token", session.getRefreshToken());
                PrefsUtils.putStringPref(getContext(), "access_token", session.getAccessToken());
                PrefsUtils.putStringPref(getContext(), "account_type", session.getAccountType());

                PrefsUtils.putBooleanPref(getContext(), "request_mileage", session.isRequestMileage());
                PrefsUtils.putBooleanPref(getContext(), "user_is_logged_in", true);
                PrefsUtils.putBooleanPref(getContext(), "guest_mode_active", false);
                PrefsUtils.putBooleanPref(getContext(), "is_car_e_wallet_user", session.isCarEWalletUser());

                // A distance turns the check on and is stored: 500 stores true and 500. A null
                // distance stores false and 0.
                if (session.getReserveStationDistance() != null) {
                    PrefsUtils.putBooleanPref(getContext(), "is_distance_check_on", true);
                    PrefsUtils.putIntPref(getContext(), "reserve_station_distance", session.getReserveStationDistance());
                } else {
                    PrefsUtils.putBooleanPref(getContext(), "is_distance_check_on", false);
                    PrefsUtils.putIntPref(getContext(), "reserve_station_distance", 0);
                }

                PrefsUtils.putBooleanPref(getContext(), "multiple_cards", session.isMultipleCards());

                // Trip values go into the shared statics so finishLogin can build the main-screen
                // intent, even when it runs later from onResume.
                userId = session.getLogin();
                transactionGuid = session.getTransactionGuid();
                transactionMatchCode = session.getTransactionMatchCode();
                selectedStation = session.getStation();
                selectedPump = session.getPump();
                evseId = session.getEvseId();
                directId = session.getDirectId();

                PrefsUtils.putStringPref(getContext(), "username_current_user", session.getUserName());
                hostActivity.runOnUiThread(() -> notifyHostUsername(session));
                // Set before the pause check, so a success that arrives while paused is completed
                // by onResume, which calls offerBiometricSetup when autoLoginEnabled is still
                // true.
                wasLoggedIn = true;

                if (!isPaused) {
                    offerBiometricSetup();
                }
            }
            default -> onSessionInvalid();
        }
    }

    // ---- Framework lifecycle: keeps the host activity, creates the login requests and marks the user as logged out ----
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is captured once here, and every handler reuses it.
        hostActivity = getActivity();

        if (getContext() != null) {
            loginPresenter = new LoginRequests(this, getContext());
        }

        // Each new fragment marks the user as logged out until a login or guest result sets the
        // flag again.
        PrefsUtils.putBooleanPref(getContext(), "user_is_logged_in", false);
    }

    // ---- Framework lifecycle: inflates UI and binds bottom-sheet, biometrics, callbacks ----
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(LayoutIds.fragment_login, container, false);

        // The host must implement HostActivityCallbacks for this cast.
        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).configureToolbar(true, true);
        }

        // The shared statics are reset so a previous login's user id and pending flag do not carry
        // over into this view.
        userId = "";
        wasLoggedIn = false;

        usernameField = root.findViewById(ViewIds.username_input);
        passwordField = root.findViewById(ViewIds.password_input);

        // Registered for each view. It is removed in onDestroyView or after the first complete
        // broadcast.
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(loginDataReceiver, new IntentFilter("LoginData"));

        // When the password hint mode is not "none", setupPasswordListeners later replaces this
        // listener with onPasswordFieldAction, which behaves the same way.
        passwordField.setOnEditorActionListener(this::onPasswordSubmitted);

        Button loginBtn = root.findViewById(ViewIds.login_button);
        if (loginBtn != null) {
            loginBtn.setOnClickListener(this::onLoginClicked);
        }

        Button registerBtn = root.findViewById(ViewIds.register_button);
        if (registerBtn != null) {
            registerBtn.setOnClickListener(this::onRegisterButtonClicked);
        }

        TextView forgotBtn = root.findViewById(ViewIds.forgot_password);
        if (forgotBtn != null) {
            forgotBtn.setOnClickListener(this::onForgotPasswordClicked);
        }

        ImageButton biometricBtn = root.findViewById(ViewIds.biometric_login_button);
        if (biometricBtn != null) {
            // Visibility is only raised here, never lowered, so the layout's own setting applies
            // when a condition fails. The click handler is attached in both cases.
            boolean bioReady = PrefsUtils.getBooleanPref(hostActivity, "login_biometrics_auth_enabled")
                    && PrefsUtils.getBooleanPref(hostActivity, "login_biometrics_authorization_checked")
                    && !PrefsUtils.getStringPref(hostActivity, "last_login_username").isEmpty();
            if (bioReady) {
                biometricBtn.setVisibility(View.VISIBLE);
            }
            biometricBtn.setOnClickListener(this::onBiometricButtonClicked);
        }

        TextView hintText = root.findViewById(ViewIds.hint_text);
        ImageView hintImage = root.findViewById(ViewIds.hint_image);

        // The sheet view must be a ConstraintLayout for this cast. The overlay, the hint icons and
        // the close button all share this one behavior object.
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from((ConstraintLayout) root.findViewById(ViewIds.bottom_sheet));

        bottomSheetOverlay = root.findViewById(ViewIds.bottom_sheet_overlay);
        if (bottomSheetOverlay != null) {
            bottomSheetOverlay.setOnClickListener(v -> collapseBottomSheet(sheetBehavior, v));
        }

        bottomSheetPanel = root.findViewById(ViewIds.bottom_sheet_panel);

        if (hostActivity != null) {
            // Taken from the activity's layout, not from the inflated fragment root.
            bottomSheetShadow = hostActivity.findViewById(ViewIds.bottom_sheet_shadow);
        }

        usernameClearIcon = root.findViewById(ViewIds.username_hint_icon);
        if (usernameClearIcon != null) {
            // A "none" mode hides the icon, and the hint listeners below are skipped. Any other
            // mode starts with the hint icon and the hint flag on, matching an empty field.
            if (getString(StringIds.username_hint_mode).equals("none")) {
                usernameClearIcon.setVisibility(View.GONE);
            } else {
                usernameHintEnabled = true;
                usernameClearIcon.setImageResource(ImageIds.ic_hint);
                usernameClearIcon.setOnClickListener(v -> onUsernameHintClicked(hintText, hintImage, sheetBehavior, v));
            }
        }

        passwordClearIcon = root.findViewById(ViewIds.password_hint_icon);
        if (passwordClearIcon != null) {
            if (getString(StringIds.password_hint_mode).equals("none")) {
                passwordClearIcon.setVisibility(View.GONE);
            } else {
                passwordHintEnabled = true;
                passwordClearIcon.setImageResource(ImageIds.ic_hint);
                passwordClearIcon.setOnClickListener(v -> onPasswordHintClicked(hintText, hintImage, sheetBehavior, v));
            }
        }

        TextView closeSheetBtn = root.findViewById(ViewIds.close_hint_button);
        if (closeSheetBtn != null) {
            closeSheetBtn.setOnClickListener(v -> collapseSheetOnClick(sheetBehavior, v));
        }

        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View panel, int newState) {
            }

            @Override
            public void onSlide(View panel, float slideOffset) {
                // Any movement of the sheet hides the keyboard.
                if (hostActivity != null) {
                    ViewUtils.hideKeyboard(hostActivity);
                }

                // Offsets above zero mean the sheet is partly or fully expanded. Zero means
                // collapsed, and negative values, which BottomSheetBehavior reports below the
                // collapsed height, also hide the panel and overlay.
                if (slideOffset > 0.0f) {
                    bottomSheetPanel.setVisibility(View.VISIBLE);
                    LoginFragment.this.applyBottomSheetOverlay(true, slideOffset / 2.0f);
                } else {
                    bottomSheetPanel.setVisibility(View.GONE);
                    LoginFragment.this.applyBottomSheetOverlay(false, 0.0f);
                }
            }
        });

        paymentButton = root.findViewById(ViewIds.payment_button);
        if (paymentButton != null) {
            paymentButton.setOnClickListener(this::showRegisterChoice);
        }

        FieldValidator.initialize(getContext());

        RelativeLayout serverUrlSection = root.findViewById(ViewIds.server_url_section);
        String serverUrl = "https://production.example/WebAPI";
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrlSection.setVisibility(View.VISIBLE);

            EditText urlField = root.findViewById(ViewIds.server_url_input);
            Button saveBtn = root.findViewById(ViewIds.server_url_save_button);
            if (saveBtn != null && urlField != null) {
                urlField.setText(PrefsUtils.getStringPref(getContext(), "user_server_url"));
                saveBtn.setOnClickListener(v -> onServerUrlSaved(urlField, v));
            }
        } else {
            serverUrlSection.setVisibility(View.GONE);
        }

        // Text watchers are attached only to fields whose hint icon is active, since they drive
        // that icon.
        if (!getString(StringIds.username_hint_mode).equals("none")) {
            setupUsernameListeners();
        }
        if (!getString(StringIds.password_hint_mode).equals("none")) {
            setupPasswordListeners();
        }

        // The open-session dialog is prepared up front so showNetworkErrorDialog can show it
        // later.
        createNetworkErrorDialog();
        clearLocationPrefs();

        return root;
    }

    @Override
    public boolean isActive() {
        // Answers the callback interface with isAdded(), which is true only while the fragment is
        // attached to its activity.
        return isAdded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden and the presenter dropped along with the view. openGuestSession
        // and attemptLogin create a new presenter when needed.
        hideKeyboard();
        loginPresenter = null;
        // Registered again when the view is created again.
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(loginDataReceiver);
    }

    @Override
    public void onGuestLoggedIn(UserSession session, ApiResult result) {
        // Errors map exactly as in onLoggedIn. A success skips the profile fields and the
        // biometric offer and goes through saveSessionData.
        if (result != null) {
            if (result.getResponse() != null) {
                showSessionExpired();
            } else {
                onSessionInvalid();
            }
        } else {
            saveSessionData(session);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Static, so the flag is shared by all instances. The result handlers read it to defer
        // finishing the login.
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).selectTab(0, true);
        }

        String paymentType = PrefsUtils.getStringPref(getContext(), "payment_type_value");
        // The payment button is visible only when the stored payment type equals the OTHER_PAYMENT
        // constant's name; any other value hides it.
        if (paymentType.equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name())) {
            paymentButton.setVisibility(View.VISIBLE);
        } else {
            paymentButton.setVisibility(View.GONE);
        }

        // Cleared before the pending-login check, so finishLogin and the dialogs below run in the
        // resumed state.
        isPaused = false;

        // A login that succeeded while paused is finished here. Otherwise the screen takes focus
        // for the back-key listener and checks connectivity.
        if (wasLoggedIn && autoLoginEnabled) {
            offerBiometricSetup();
        } else if (getView() != null && isAdded()) {
            if (getView() != null) {
                // The root view must be focusable and focused to receive key events through
                // onBackKeyPressed.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(this::onBackKeyPressed);
            }

            // When offline, a dialog offers the system settings. It is rebuilt on every resume and
            // closed in onStop.
            if (!NetworkUtils.isNetworkConnected(hostActivity)) {
                Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                if (hostActivity != null) {
                    settingsDialog = DialogFactory.createDialogWithTwoButtons(hostActivity,
                            getResources().getString(StringIds.no_network_title),
                            getResources().getString(StringIds.no_network_message),
                            getResources().getString(StringIds.open_settings),
                            v -> onOpenSettingsClicked(settingsIntent, v),
                            getResources().getString(StringIds.cancel),
                            this::onSettingsCancelled);
                    settingsDialog.show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start also clears the pause flag, before onResume runs.
        isPaused = false;

        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).setToolbarVisibility(View.GONE);
            ((HostActivityCallbacks) hostActivity).setToolbarTitle("Example App");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop sets the same flag as pause, so results delivered while stopped are also deferred.
        isPaused = true;

        // Only the settings dialog is closed on stop. onResume builds a new one if the device is
        // still offline.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }
}
