/*
 * Runs the start-up sequence: it sets up shared helpers, records the device id and the device-type
 * preference, checks the network, offers a flexible in-app update, and then routes the user.
 * decideNextScreen chooses the login screen, a biometric prompt or viewModel.proceedToHome from
 * the stored login and biometric preferences. goToLogin observes the view model's loginResult; on
 * a successful session it copies the session fields into preferences and starts the main screen,
 * and any other result goes to login. Update progress arrives through the Play Core install-state
 * listener, which onCreate registers and onDestroy removes.
 */
package com.zenvoto.mobile_terminal.activities;

import res.LayoutIds;
import res.StringIds;

import viewmodels.SplashViewModel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;

import java.util.concurrent.Executor;

import config.AppConfig;

import app.helpers.BiometricHelper;
import app.helpers.DialogFactory;
import app.helpers.FieldValidator;
import app.helpers.NetworkUtils;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import helpers.ViewModelArgsFactory;
import app.helpers.ViewUtils;

import app.model.ResourceStatus;
import app.model.UserSession;

public class SplashScreenActivity extends androidx.appcompat.app.AppCompatActivity {

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private SplashViewModel viewModel;
    private AlertDialog noNetworkDialog;
    private AlertDialog biometricDialog;
    private AppUpdateManager appUpdateManager;
    /**
     * Shared by startUpdateFlowForResult and onActivityResult so that the result can be matched to
     * the request.
     */
    private static int updateRequestCode = 123;
    /**
     * Held in a field so that registerListener and unregisterListener receive the same instance.
     */
    private final InstallStateUpdatedListener installStateListener = this::onInstallStateChanged;

    /**
     * With no connection, a dialog offers only a retry button, since the second button's text and
     * listener are null. Each retry runs this check again, so the update check starts only once
     * the network is up.
     */
    private void checkNetworkAndContinue() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            noNetworkDialog = DialogFactory.createDialogWithTwoButtons(this,
                    getResources().getString(StringIds.noNetworkTitle),
                    getResources().getString(StringIds.noNetworkMessage),
                    getResources().getString(StringIds.retryButton),
                    this::retryNetworkCheck,
                    null, null);
            noNetworkDialog.show();
        } else {
            checkForUpdates();
        }
    }

    /**
     * Asynchronous: one of the two listeners continues the flow later.
     */
    private void checkForUpdates() {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(this::handleUpdateInfo)
                .addOnFailureListener(this::handleUpdateError);
    }

    /**
     * A logged-out user goes to login, and a logged-in user on a device without biometric support
     * goes home. When biometrics are supported, auth-enabled plus authorization-checked shows the
     * prompt; checked alone goes home; unchecked goes to login. For example, enabled=true with
     * checked=false falls through to openLoginScreen.
     */
    private void decideNextScreen() {
        if (PrefsUtils.getBooleanPref(this, "user_is_logged_in")) {
            if (!BiometricHelper.canAuthenticate(this)) {
                viewModel.proceedToHome();
            } else {
                if (PrefsUtils.getBooleanPref(this, "login_biometrics_auth_enabled")
                        && PrefsUtils.getBooleanPref(this, "login_biometrics_authorization_checked")) {
                    biometricPrompt.authenticate(promptInfo);
                } else {
                    if (PrefsUtils.getBooleanPref(this, "login_biometrics_authorization_checked")) {
                        viewModel.proceedToHome();
                    } else {
                        openLoginScreen();
                    }
                }
            }
        } else {
            openLoginScreen();
        }
    }

    private void openLoginScreen() {
        // The parentActivity extra marks the splash screen as the caller. NEW_TASK together with
        // CLEAR_TASK removes this activity and everything below it from the back stack.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("parentActivity", "SplashScreen");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setupBiometric() {
        // Callbacks run on the main thread, so they can show dialogs and start activities
        // directly.
        Executor executor = ContextCompat.getMainExecutor(this);
        this.biometricPrompt = new BiometricPrompt(SplashScreenActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            private void retryAuthentication(View v) {
                biometricDialog.dismiss();
                biometricPrompt.authenticate(promptInfo);
            }

            private void cancelAuthentication(View v) {
                biometricDialog.dismiss();
                openLoginScreen();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Only a timeout whose message text is exactly "No face detected" gets a retry
                // dialog. Any other error, including a user cancel, shows the message and falls
                // back to login.
                if (errorCode == BiometricPrompt.ERROR_TIMEOUT && errString.toString().equals("No face detected")) {
                    biometricDialog = DialogFactory.createDialogWithTwoButtons(SplashScreenActivity.this,
                            getString(StringIds.biometricFailed),
                            errString.toString(),
                            getString(StringIds.retryButton),
                            this::retryAuthentication,
                            getString(StringIds.cancelButton),
                            this::cancelAuthentication);
                    biometricDialog.show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            errString, Toast.LENGTH_LONG).show();
                    openLoginScreen();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(),
                        getString(StringIds.biometricFailed), Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getApplicationContext(),
                        getString(StringIds.biometricSucceeded), Toast.LENGTH_LONG).show();
                viewModel.proceedToHome();
            }
        });

        // Allowing the device credential lets a PIN, pattern or password complete the prompt. With
        // confirmation off, a passive biometric succeeds without an extra tap.
        this.promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(StringIds.biometricTitle))
                .setSubtitle(getString(StringIds.biometricSubtitle))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();
    }

    private void retryNetworkCheck(View v) {
        noNetworkDialog.dismiss();
        checkNetworkAndContinue();
    }

    private void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // A flow starts only when an update is available and the FLEXIBLE type is allowed. No
        // update, or an update that does not allow the flexible type, goes straight to routing.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                // On a send-intent failure the update is skipped and the next screen is chosen.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, updateRequestCode);
            } catch (IntentSender.SendIntentException e) {
                Log.e("SplashScreenActivity", "CheckUpdates - send intent exception" + e.toString());
                e.printStackTrace();
                decideNextScreen();
            }
        } else {
            decideNextScreen();
        }
    }

    private void handleUpdateError(Exception ex) {
        // A failure to fetch update info does not block start-up; routing goes ahead and the error
        // is only logged.
        decideNextScreen();
        Log.e("SplashScreenActivity", "CheckUpdates - Something went wrong" + ex.toString());
    }

    private void completeFlexibleUpdate(View v) {
        // Installs the update that has already downloaded, which restarts the app.
        appUpdateManager.completeUpdate();
    }

    /**
     * This listener stays registered for the activity's lifetime (unregistered in onDestroy); a
     * finished install leads to decideNextScreen.
     */
    private void onInstallStateChanged(InstallState installState) {
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            // The indefinite snackbar stays on screen until the user taps Install.
            Snackbar.make(findViewById(android.R.id.content),
                    "Update downloaded!",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("Install", this::completeFlexibleUpdate).show();
        }

        if (installState.installStatus() == InstallStatus.INSTALLED)
            decideNextScreen();
    }

    private void goToLogin() {
        // Only registers an observer tied to this activity's lifecycle; nothing happens until
        // loginResult emits.
        viewModel.loginResult.observe(this, loginResult -> {
            if (loginResult != null) {
                if (loginResult.getStatus() == ResourceStatus.SUCCESS) {
                    if (loginResult.getData() != null) {
                        UserSession userSession = loginResult.getData();
                        if (userSession.getLogin().equals("success")) {
                            // Sets the flag to true when any function equals "Charging Point". It
                            // is never set to false here, so an earlier true stays.
                            for (int i = 0; i < userSession.getFunctionsList().size(); i++) {
                                if (userSession.getFunctionsList().get(i).equals("Charging Point"))
                                    PrefsUtils.putBooleanPref(this, "charging_stations_available", true);
                            }
                            PrefsUtils.putBooleanPref(this, "has_news_flag", userSession.isHasNews());
                            PrefsUtils.putStringPref(this, "device_allow_notifications", String.valueOf(userSession.getAllowNotifications()));
                            PrefsUtils.putStringPref(this, "mandator_guid_key", userSession.getMandatorGuid());
                            PrefsUtils.putBooleanPref(this, "multiple_cards", userSession.isMultipleCards());
                            PrefsUtils.putStringPref(this, "mandator_guid_array_list_key", new Gson()
                                    .toJson(userSession.getMandatorGuids()));
                            // The alias flag is copied from the session only while
                            // user_has_alias_checked is unset; after that the stored value is
                            // kept.
                            if (!PrefsUtils.getBooleanPref(this, "user_has_alias_checked"))
                                PrefsUtils.putBooleanPref(this, "user_has_alias", userSession.isHasCardAlias());
                            PrefsUtils.putStringPref(this, "username_current_user", userSession.getUserName());
                            PrefsUtils.putStringPref(this, "user_first_name", userSession.getFirstName());
                            PrefsUtils.putStringPref(this, "user_last_name", userSession.getLastName());
                            PrefsUtils.putStringPref(this, "user_email", userSession.getEmail());
                            PrefsUtils.putBooleanPref(this, "request_mileage", userSession.isRequestMileage());
                            // Marks the user as logged in, so decideNextScreen on the next start
                            // takes the logged-in branch.
                            PrefsUtils.putBooleanPref(this, "user_is_logged_in", true);
                            PrefsUtils.clearNearStations(this);
                            // The session's transaction, station, pump and id fields are passed on
                            // in the main intent.
                            Intent intent = AppConfig.createMainIntent(
                                    this,
                                    userSession.getLogin(),
                                    userSession.getTransactionGuid(),
                                    userSession.getTransactionMatchCode(),
                                    userSession.getStation(),
                                    userSession.getPump(),
                                    userSession.getEvseId(),
                                    userSession.getDirectId()
                            );
                            startActivity(intent);
                            finish();
                        } else openLoginScreen();
                    } else openLoginScreen();
                } else openLoginScreen();
            } else openLoginScreen();
        });
    }

    @SuppressLint({"SourceLockedOrientationActivity", "HardwareIds"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentConfig.initBaseUrl(this);
        FieldValidator.initialize(this);

        LoginActivity.created = true;
        String android_id = Settings.Secure.getString(SplashScreenActivity.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        PrefsUtils.putStringPref(this, "device_id_key", android_id);

        ViewModelProvider.Factory factory = new ViewModelArgsFactory(new Object[]{this.getApplication()});
        viewModel = new ViewModelProvider(this, factory).get(SplashViewModel.class);

        // When isTablet is true, the orientation is portrait and is_mobile_device_key is stored as
        // true. The payment and gallery screens read this key to choose their own orientation.
        boolean isTablet = ViewUtils.isTablet(this);
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            PrefsUtils.putBooleanPref(this, "is_mobile_device_key", true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            PrefsUtils.putBooleanPref(this, "is_mobile_device_key", false);
        }

        // requestWindowFeature has to run before setContentView, which is why the layout is set
        // after it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(isTablet ? LayoutIds.splashTablet : LayoutIds.splashPhone);

        // Registered before checkNetworkAndContinue, so install-state changes from a started flow
        // are not missed.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(installStateListener);

        // Must come before routing, because decideNextScreen may call
        // biometricPrompt.authenticate.
        setupBiometric();
        checkNetworkAndContinue();
        // The observer is registered last; the routing started by checkNetworkAndContinue runs
        // asynchronously.
        goToLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == updateRequestCode) {
            // RESULT_OK means the user accepted and the download continues, so routing waits for
            // INSTALLED; any other result code routes now.
            if (resultCode != RESULT_OK) {
                decideNextScreen();
            }
        }
    }

    @Override
    protected void onDestroy() {
        appUpdateManager.unregisterListener(installStateListener);
        super.onDestroy();
    }

}
