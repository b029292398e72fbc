/*
 * Runs the settings screen and its three switches: login biometrics, PIN biometrics and device
 * notifications. onCreateView loads each switch from stored preferences and attaches a press
 * listener to it. A biometric press records the target switch and value in biometricType and
 * biometricResult, shows the prompt and puts the switch back; only a successful prompt reaches
 * refreshBiometricSwitches, which writes the preference and moves the switch. A notifications
 * press locks the switch and subscribes or unsubscribes through DeviceSubscription, first fetching
 * an FCM token if none is cached; each response callback rewrites the stored flag, corrects the
 * switch and unlocks it.
 */
package app.settings;

import app.api.DeviceSubscription;
import app.helpers.BiometricHelper;
import app.helpers.PrefsUtils;
import app.model.ApiResult;
import app.model.SimpleResponse;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.HostActivityCallbacks;
import callbacks.ResponseCallback;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;
import java.util.concurrent.Executor;

import androidx.biometric.BiometricPrompt;

public class SettingsFragment extends Fragment {

    private Activity activity;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Switch loginBiometricsSwitch;
    private Switch pinBiometricsSwitch;
    private Switch notificationsSwitch;
    /**
     * Switch targeted by the pending prompt: 0 means login and any other value means PIN. -1 until
     * the first press.
     */
    private int biometricType = -1;
    /**
     * Value to apply once the prompt succeeds. It stays null until the first biometric press, and
     * refreshBiometricSwitches does nothing while it is null.
     */
    private Boolean biometricResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because canAuthenticate, the prompt's executor and
        // DeviceNotificationCallback all take this reference rather than calling getActivity
        // again.
        activity = getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(LayoutIds.settingsFragment, container, false);

        // The host activity must implement HostActivityCallbacks, or these casts throw
        // ClassCastException.
        if (activity != null) {
            ((HostActivityCallbacks) activity).configureToolbar(true, true);
            ((HostActivityCallbacks) activity).setToolbarVisibility(View.GONE);
            ((HostActivityCallbacks) activity).setToolbarTitle(getResources().getString(StringIds.settingsTitle));
        }

        loginBiometricsSwitch = view.findViewById(ViewIds.loginBiometricsSwitch);
        pinBiometricsSwitch = view.findViewById(ViewIds.pinBiometricsSwitch);
        notificationsSwitch = view.findViewById(ViewIds.notificationsSwitch);
        // On API 33 (TIRAMISU) and above, the switch and its section are hidden, but the listener
        // below is still attached if the user is logged in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsSwitch.setVisibility(View.GONE);
            view.findViewById(ViewIds.notificationsSection).setVisibility(View.GONE);
        }

        if (loginBiometricsSwitch != null) {
            // This only ever enables the switch; when biometrics are unavailable, the layout's own
            // enabled state stands.
            if (BiometricHelper.canAuthenticate(activity)) {
                loginBiometricsSwitch.setEnabled(true);
            }

            // On only if both flags are true: the first is set on the first press (see
            // onLoginBiometricsToggled), the second only after a successful prompt.
            loginBiometricsSwitch.setChecked(
                PrefsUtils.getBooleanPref(getContext(), "login_biometrics_authorization_checked") &&
                PrefsUtils.getBooleanPref(getContext(), "login_biometrics_auth_enabled")
            );

            // The listener is attached after setChecked, so loading the stored value does not fire
            // it.
            loginBiometricsSwitch.setOnCheckedChangeListener(this::onLoginBiometricsToggled);
        }

        if (pinBiometricsSwitch != null) {
            if (BiometricHelper.canAuthenticate(activity)) {
                pinBiometricsSwitch.setEnabled(true);
            }

            pinBiometricsSwitch.setChecked(
                PrefsUtils.getBooleanPref(getContext(), "pin_biometrics_auth_checked") &&
                PrefsUtils.getBooleanPref(getContext() ,"pin_biometrics_auth_enabled")
            );

            pinBiometricsSwitch.setOnCheckedChangeListener(this::onPinBiometricsToggled);
        }

        if (notificationsSwitch != null) {
            // Logged-out users never see the notifications switch, and no listener is attached.
            if (PrefsUtils.getBooleanPref(getContext(), "user_is_logged_in")) {
                notificationsSwitch.setChecked(
                    PrefsUtils.getBooleanPref(getContext(), "device_notifications_enabled")
                );

                notificationsSwitch.setOnCheckedChangeListener(this::onNotificationsToggled);
            } else {
                notificationsSwitch.setVisibility(View.GONE);
                view.findViewById(ViewIds.notificationsSection).setVisibility(View.GONE);
            }
        }

        // The prompt is rebuilt on every view creation. onDestroyView sets it and promptInfo back to null.
        setUpBiometricPrompt();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        biometricPrompt = null;
        promptInfo = null;
    }

    private void setUpBiometricPrompt () {
        // Main-thread executor, so the callbacks below can touch the switches directly.
        Executor executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(
            SettingsFragment.this,
            executor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                    CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);

                    // Errors and failures only show a toast; biometricResult is left as is, so the
                    // switch keeps the value it was put back to on the press.
                    Toast.makeText(getContext(), errString, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                    Toast.makeText(
                        getContext(),
                        getString(StringIds.biometricAuthFailed),
                        Toast.LENGTH_LONG
                    ).show();
                }

                @Override
                public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    Toast.makeText(
                        getContext(),
                        getString(StringIds.biometricAuthSucceeded),
                        Toast.LENGTH_LONG
                    ).show();

                    // Only this path applies the recorded biometricType and biometricResult.
                    refreshBiometricSwitches();
                }
            });

        // Device credentials are disallowed, so the prompt needs the negative button text set
        // here.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(StringIds.biometricPromptTitle))
            .setNegativeButtonText(getString(StringIds.biometricPromptNegativeButton))
            .setDeviceCredentialAllowed(false)
            .setConfirmationRequired(true)
            .build();
    }

    private void onLoginBiometricsToggled(CompoundButton view, boolean checked) {
        // Programmatic setChecked calls (load, revert, refresh) are not presses, so this guard
        // keeps them from starting another prompt.
        if (!view.isPressed()) return;

        requestBiometricAuth(0, checked);

        // The switch only changes once the biometric prompt succeeds
        loginBiometricsSwitch.setChecked(!checked);
        // Records that the user has acted on this switch at least once; onCreateView shows it as
        // on only when this flag is also set.
        PrefsUtils.putBooleanPref(getContext(), "login_biometrics_authorization_checked", true);
    }

    private void onPinBiometricsToggled(CompoundButton view, boolean checked) {
        if (!view.isPressed()) return;

        requestBiometricAuth(1, checked);

        // The switch only changes once the biometric prompt succeeds
        pinBiometricsSwitch.setChecked(!checked);
        // Same first-use flag as the login switch, under the PIN key.
        PrefsUtils.putBooleanPref(getContext(), "pin_biometrics_auth_checked", true);
    }

    private void onNotificationsToggled(CompoundButton view, boolean checked) {
        if (!view.isPressed()) return;

        // The switch stays locked until a DeviceSubscription callback or
        // DeviceNotificationCallback unlocks it, so only one request is in flight at a time.
        notificationsSwitch.setEnabled(false);
        notificationsSwitch.setClickable(false);

        // Stored as the text "true" or "false", apart from the boolean
        // device_notifications_enabled flag.
        PrefsUtils.putStringPref(getContext(), "device_allow_notifications", String.valueOf(checked));

        setNotificationsEnabled(checked);
    }

    private void requestBiometricAuth(int type, boolean enabled) {
        // Both fields are set before the prompt opens so the success callback knows which switch
        // and value to apply; a later press overwrites them.
        biometricType = type;
        biometricResult = enabled;

        // biometricPrompt exists only between onCreateView and onDestroyView, which is the only
        // time the switches can be pressed.
        biometricPrompt.authenticate(promptInfo);
    }

    private void fetchFcmToken() {
        try {
            // The token arrives asynchronously: success goes to registerPushToken, and failure
            // goes to DeviceNotificationCallback with a null response, which stores the flag as
            // off.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(task -> registerPushToken(task))
                .addOnFailureListener(e -> new DeviceNotificationCallback(this).deliver(null, null));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SettingsFragment", "The device can`t be registered to the FCM service");
            // No token, no subscription: stored off, the switch turned back off and unlocked.
            new DeviceNotificationCallback(this).deliver(null, null);
        } finally {
            // Runs as soon as the listeners are registered, not when the token arrives. It resets
            // the counter to 0 once it passes 10000, for example 10001 becomes 0.
            if (PrefsUtils.getIntPref(getContext(), "notification_id") > 10000) {
                PrefsUtils.putIntPref(getContext(), "notification_id", 0);
            }
        }
    }

    private void registerPushToken(String token) {
        // Caching the token lets setNotificationsEnabled skip the fetch on later enables.
        PrefsUtils.putStringPref(activity, "device_push_key", token);

        ResponseCallback deviceNotificationCallback = new DeviceNotificationCallback(this);

        DeviceSubscription.subscribeDevice(activity, token, deviceNotificationCallback);
    }

    /**
     * isReady always returns true. A failure records false and turns the switch back off.
     */
    class DeviceNotificationCallback implements ResponseCallback {
        final SettingsFragment fragment;

        DeviceNotificationCallback(SettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void deliver(SimpleResponse res, ApiResult resultObj) {
            // Stores true only for a non-null response whose success value is "success" or
            // "already_exists"; a null response, as on token failure, stores false.
            PrefsUtils.putBooleanPref(
                fragment.activity,
                "device_notifications_enabled",
                res != null && (
                    Objects.equals(res.getSuccess(), "success") ||
                    Objects.equals(res.getSuccess(), "already_exists")
                )
            );
            // The switch follows the stored state; not a press, so onNotificationsToggled ignores it.
            fragment.notificationsSwitch.setChecked(
                PrefsUtils.getBooleanPref(fragment.activity, "device_notifications_enabled"));

            // Unlocks the switch that onNotificationsToggled locked.
            fragment.notificationsSwitch.setEnabled(true);
            fragment.notificationsSwitch.setClickable(true);
        }
    }

    private void setNotificationsEnabled(boolean enabled) {
        // Written before the server answers; the callbacks below correct it if the request fails.
        PrefsUtils.putBooleanPref(getContext(), "device_notifications_enabled", enabled);

        if (enabled) {
            // Takes the fetch-then-subscribe path only when no token is cached (null or empty);
            // otherwise it reuses the stored key directly.
            if (TextUtils.isEmpty(PrefsUtils.getStringPref(getContext(), "device_push_key"))) {
                fetchFcmToken();
            } else {
                DeviceSubscription.subscribeDevice(
                    getContext(),
                    PrefsUtils.getStringPref(getContext(), "device_push_key"),
                    new ResponseCallback() {
                        @Override
                        public boolean isReady() {
                            // Reports ready only while the fragment is attached.
                            return isAdded();
                        }

                        @Override
                        public void deliver(SimpleResponse res, ApiResult resultObj) {
                            // Success means the value "success" or "already_exists". For example,
                            // "already_exists" keeps the flag true and leaves the switch on.
                            if (
                                res != null &&
                                (
                                    Objects.equals(res.getSuccess(), "success") ||
                                    Objects.equals(res.getSuccess(), "already_exists")
                                )
                            ) {
                                PrefsUtils.putBooleanPref(
                                    getContext(),
                                    "device_notifications_enabled",
                                    true
                                );
                            } else {
                                PrefsUtils.putBooleanPref(
                                    getContext(),
                                    "device_notifications_enabled",
                                    false
                                );
                                // On failure the flag and the switch go back to off.
                                notificationsSwitch.setChecked(false);
                            }

                            // Unlocked in both branches, so the switch never stays locked after a
                            // response.
                            notificationsSwitch.setEnabled(true);
                            notificationsSwitch.setClickable(true);
                        }
                    }
                );
            }
        } else {
            // Turning off unsubscribes. The same two success values confirm it, and any other
            // response puts the flag and the switch back on.
            DeviceSubscription.unsubscribeDevice(
                getContext(),
                new ResponseCallback() {
                    @Override
                    public boolean isReady() {
                        return isAdded();
                    }

                    @Override
                    public void deliver(SimpleResponse res, ApiResult resultObj) {
                        if (
                            res != null &&
                            (
                                Objects.equals(res.getSuccess(), "success") ||
                                Objects.equals(res.getSuccess(), "already_exists")
                            )
                        ) {
                            PrefsUtils.putBooleanPref(
                                getContext(),
                                "device_notifications_enabled",
                                false
                            );
                        } else {
                            PrefsUtils.putBooleanPref(
                                getContext(),
                                "device_notifications_enabled",
                                true
                            );
                            // This moves the switch back on without a press, so
                            // onNotificationsToggled ignores it.
                            notificationsSwitch.setChecked(true);
                        }

                        notificationsSwitch.setEnabled(true);
                        notificationsSwitch.setClickable(true);
                    }
                }
            );
        }
    }

    private void refreshBiometricSwitches() {
        // Does nothing if no biometric press has recorded a value yet.
        if (biometricResult != null) {
            // Example: pressing the PIN switch from on to off records type 1 and value false, and
            // the switch is put back on. After a successful prompt, the else branch stores false,
            // removes the PIN value key and turns the switch off.
            if (biometricType == 0) {
                PrefsUtils.putBooleanPref(
                    getContext(),
                    "login_biometrics_auth_enabled",
                    biometricResult
                );
                loginBiometricsSwitch.setChecked(biometricResult);
            } else {
                PrefsUtils.putBooleanPref(
                    getContext(),
                    "pin_biometrics_auth_enabled",
                    biometricResult
                );

                if (!biometricResult) {
                    // Turning PIN biometrics off also deletes the stored biometrics PIN value.
                    PrefsUtils.removePref(getContext(), "biometrics_pin_val_key");
                }

                pinBiometricsSwitch.setChecked(biometricResult);
            }
        }
    }

}
