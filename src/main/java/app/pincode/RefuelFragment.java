/*
 * Collects a four-digit PIN and sends it with the mileage and a product guid to AuthorizeApi, then
 * handles the outcomes delivered to the RefuelEvents callbacks. A started transaction may first
 * offer to store the PIN for biometric unlock. It then either opens the refuelling status screen
 * (outdoor) or starts a timer that polls IndoorApi for an indoor receipt, showing a settings
 * dialog while the network is down. Status replies are handled in onStatusReceived, and a received
 * receipt is fetched through ReceiptRepository. The static flags paused and receiptExpected let
 * onResume re-run a flow that completed while the screen was in the background. Authorization and
 * polling errors open dialogs, most of which lead back to the stations list.
 */
package app.pincode;

import app.api.AuthorizeApi;
import app.api.FillingApi;
import app.api.IndoorApi;

import res.AnimRes;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.HostActivityCallbacks;
import host.FragmentNavigator;
import host.RefuelHost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import app.helpers.BiometricHelper;
import app.helpers.DialogFactory;
import app.helpers.ErrorMessages;
import app.helpers.NetworkUtils;
import app.helpers.PrefsUtils;
import app.helpers.ViewUtils;
import app.model.FuelPump;
import app.model.GasStation;
import app.model.Logo;
import app.model.ReceiptDto;
import app.data.remote.ReceiptRepository;
import app.qrcode.PaymentStatusView;
import app.receipts.ReceiptFragment;
import app.receipts.ReceiptListFragment;
import app.receipts.ReceiptListener;
import app.refuel.RefuelStatusFragment;
import app.stations.StationsTabsFragment;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.biometric.BiometricPrompt;

/**
 * RefuelFragment — PIN entry screen for refueling step.
 */
public class RefuelFragment extends Fragment implements RefuelEvents, PaymentStatusView, ReceiptListener {

    /**
     * Abort confirmation built in buildPinDialog and shown only through showPinDialog; confirming
     * it aborts the transaction and returns to the stations list.
     */
    private AlertDialog pinDialog;
    /**
     * Offers the device settings while polling finds no network; it is rebuilt on each
     * showSettingsAndPollReceipt call and shown from the timer thread via runOnUiThread.
     */
    private AlertDialog settingsDialog;
    /**
     * Kept as fields so each dialog's click handler can dismiss the instance it belongs to.
     */
    private AlertDialog errorDialog, helpDialog, biometricDialog, refuelErrorDialog, receiptOptionsDialog;

    /**
     * Static, so shared by every instance; set in onPause and onStop and cleared in onStart and
     * onResume. Navigation is skipped while it is true, and receiptExpected makes onResume pick
     * the flow up later.
     */
    private static boolean paused;
    /**
     * Period of the receipt poll timer, read from an integer resource only in indoor mode, before
     * any polling starts.
     */
    private static int pollIntervalMs;
    /**
     * Cancelled by stopPolling and replaced on each showSettingsAndPollReceipt call, so one poll
     * loop runs at a time.
     */
    private Timer pollTimer;

    /**
     * Product guid taken from the "vehicle_product" Logo argument; stays empty when that argument
     * is absent.
     */
    private String vehicleProduct = "";
    /**
     * Created in onCreate, cleared in onDestroyView and recreated lazily in submitPin.
     */
    private AuthorizeApi presenter;
    /**
     * Created lazily by onPinDialogConfirm, only to abort the transaction.
     */
    private FillingApi pumpSession;
    /**
     * Created in onCreateView for indoor mode and recreated by the poll task if onDestroyView has
     * cleared it.
     */
    private IndoorApi receiptLoader;
    private EditText pinField = null;

    /**
     * True only when the "environment_in_use" argument is exactly "indoor"; null or any other
     * value means outdoor.
     */
    private boolean indoor = false;
    /**
     * Static; set when an outdoor transaction starts or an indoor receipt arrives, cleared in
     * onCreateView and onTransactionResult. onResume uses it to decide between replaying the
     * result and focusing the PIN field.
     */
    private static boolean receiptExpected;

    /**
     * Copy of getArguments stored in onCreateView; hasMileage, submitPin and navigateToRefuelling
     * read it, and it is null before onCreateView runs.
     */
    public Bundle arguments = null;

    /**
     * Set in onStart from "product_guid"; sent instead of vehicleProduct for Wash, WashBox and H2
     * pumps.
     */
    private String productGuid = "";
    /**
     * Taken from arguments in onStart, or else parsed from the JSON stored in prefs under
     * "selected_pump".
     */
    private FuelPump selectedPump = null;
    /**
     * Sent to fetchIndoorStatus on every poll tick.
     */
    private String transactionMatchCode;
    private FragmentActivity activity;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Whether OK on the authorization error dialog goes to the stations list; only PIN error codes
     * set it false.
     */
    private boolean navigateOnDismiss;
    /**
     * elapsedRealtime of the last accepted submit tap, used by the one-second debounce.
     */
    private long lastClickTime = 0;

    /**
     * The -1 default covers a missing key, so only a positive mileage counts; for example, 0 or an
     * absent value gives false.
     */
    public boolean hasMileage() {
        BaseBundle args = this.arguments;
        if (args == null) return false;
        int mileageNo = args.getInt("mileage_number", -1);
        return mileageNo > 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once; all later helpers read this field and check it for null instead of
        // calling getActivity again.
        activity = getActivity();
        presenter = new AuthorizeApi(this, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_pin, container, false);

        if (this.activity != null) {
            HostActivityCallbacks hostCallbacks = (HostActivityCallbacks) this.activity;
            hostCallbacks.configureToolbar(false, false);
        }

        pinField = rootView.findViewById(ViewIds.pin_input);
        if (pinField != null) {
            // Numeric keypad with masked digits; submitPin accepts only exactly four characters.
            pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Reset so a new screen does not replay a receipt flow left over from an earlier instance
        // when onResume runs.
        RefuelFragment.receiptExpected = false;

        Button submitButton = rootView.findViewById(ViewIds.pin_submit_button);
        if (submitButton != null) {
            submitButton.setOnClickListener(this::onPinSubmitClicked);
        }

        Bundle args = this.getArguments();
        this.arguments = args;
        boolean waitingForReceipt = false;
        if (args != null) {
            String receiptSource = args.getString("environment_in_use");
            transactionMatchCode = args.getString("transaction_match_code");
            // Decides the whole flow: indoor polls for a receipt, outdoor opens the refuelling
            // status screen.
            this.indoor = receiptSource != null && receiptSource.equals("indoor");
            // getBoolean defaults to false, so a missing key means the normal PIN entry flow.
            waitingForReceipt = args.getBoolean("waiting_for_receipt");

            if (args.containsKey("vehicle_product")) {
                Logo logo = (Logo) args.getSerializable("vehicle_product");
                if (logo != null) {
                    this.vehicleProduct = logo.getProductGuid();
                }
            }
        }

        // The loader and the poll interval must be ready before showSettingsAndPollReceipt
        // schedules the timer below.
        if (this.indoor) {
            this.receiptLoader = new IndoorApi(this, this.getContext());
            RefuelFragment.pollIntervalMs = this.getResources().getInteger(IntegerIds.receipt_poll_interval);
        }

        // On return to an indoor transaction still waiting for its receipt, progress is shown and
        // polling resumes straight away instead of asking for the PIN.
        if (this.indoor && waitingForReceipt) {
            if (this.activity != null) {
                RefuelHost hostCallbacks = (RefuelHost) this.activity;
                hostCallbacks.showProgress();
                ViewUtils.hideKeyboard(this.activity);
            }
            this.showSettingsAndPollReceipt();
        }

        AppCompatImageView helpIcon = rootView.findViewById(ViewIds.pin_help_icon);
        if (helpIcon != null) {
            // "none" hides the help icon; any other value attaches the handler, which shows a
            // dialog only for "dialog".
            if (this.getString(StringIds.pin_help_mode).equals("none")) {
                helpIcon.setVisibility(View.GONE);
            } else {
                helpIcon.setOnClickListener(this::onHelpClicked);
            }
        }

        // Built here so showPinDialog can show it later without rebuilding.
        this.buildPinDialog();

        // Prompts at once only when the user opted in and a PIN is stored; a successful scan fills
        // in and submits that PIN.
        if (this.isBiometricPinEnabled(this.getContext())) {
            this.setupBiometricAuth();
            this.biometricPrompt.authenticate(this.promptInfo);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // These objects are recreated lazily where they are needed (submitPin, the poll task, the
        // abort handler), so clearing them here is safe for a later view.
        super.onDestroyView();
        this.presenter = null;
        this.receiptLoader = null;
        this.pumpSession = null;
        this.biometricPrompt = null;
        this.promptInfo = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here as well as in onStart so results that arrive from now on navigate
        // immediately.
        RefuelFragment.paused = false;

        // A flow that finished while paused is replayed 500 ms later with the guid saved in prefs
        // by onTransactionStarted.
        if (RefuelFragment.receiptExpected) {
            final String storedGuid = PrefsUtils.getStringPref(this.getContext(), "m_transaction_guid");
            new Handler().postDelayed(() -> this.handleReceiptResult(storedGuid), 500L);
        } else {
            // Posted to the PIN field and run 100 ms later to focus it and show the keyboard.
            pinField.postDelayed(() -> this.focusPinField(), 100L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        RefuelFragment.paused = false;

        if (activity != null) {
            HostActivityCallbacks hostCallbacks = (HostActivityCallbacks) activity;
            hostCallbacks.setToolbarVisibility(View.VISIBLE);

            String titleText = "";
            Bundle receivedArgs = getArguments();
            String envSource;
            GasStation station;
            if (receivedArgs != null) {
                // Pump and station may come from arguments; product_guid is only read here.
                productGuid = receivedArgs.getString("product_guid");
                selectedPump = (FuelPump) receivedArgs.getSerializable("selected_pump");
                envSource = receivedArgs.getString("environment_in_use");
                station = (GasStation) receivedArgs.getSerializable("selected_station");
            } else {
                station = null;
                envSource = "";
            }
            // Falls back to the JSON stored in prefs under the same keys when the arguments do not
            // carry the pump or station.
            if (selectedPump == null) {
                selectedPump = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_pump"), FuelPump.class);
            }
            if (station == null) {
                station = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_station"), GasStation.class);
            }
            // With no environment the title is the pump label plus its number, for example
            // "<pump_label> 3"; otherwise the station name, and an empty title when neither is
            // known.
            if (TextUtils.isEmpty(envSource) && selectedPump != null) {
                titleText = getResources().getString(StringIds.pump_label) + " " + selectedPump.getPumpNumber();
            } else if (station != null) {
                titleText = station.getName();
            }
            hostCallbacks.setToolbarTitle(titleText);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set in both onStop and onPause so navigation is deferred as soon as the screen starts
        // leaving the foreground.
        RefuelFragment.paused = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        RefuelFragment.paused = true;
        ViewUtils.hideKeyboard(activity);
    }

    @Override
    public void onTransactionStarted(String transactionGuid, boolean saveInPrefs) {
        if (saveInPrefs) {
            PrefsUtils.putStringPref(getContext(), "m_transaction_guid", transactionGuid);
        }
        // Every path continues through startBiometricEnrollment, which ends, directly or through a
        // dialog button, in finishPinEntry.
        startBiometricEnrollment(transactionGuid);
    }

    @Override
    public void showReceiptPrompt(String transactionGuid) {
        String title = getResources().getString(StringIds.receipt_options_title);
        String message = getResources().getString(StringIds.receipt_options_message);
        String stationsLabel = getResources().getString(StringIds.receipt_options_stations);
        String historyLabel = getResources().getString(StringIds.receipt_options_history);

        receiptOptionsDialog = DialogFactory.createDialogWithTwoButtons(
                activity, title, message,
                stationsLabel, this::onStationsOptionClicked,
                historyLabel, this::onHistoryOptionClicked);
        receiptOptionsDialog.show();
    }

    @Override
    public void openReceiptFragment(ReceiptDto receipt) {
        Bundle bundle = new Bundle();
        bundle.putString("transactionGuid", receipt.getGuid());
        bundle.putString("transactionFlag", receipt.getStatus());
        bundle.putString("receiptStartDate", receipt.getStartDateTime());
        bundle.putString("receiptEndDate", receipt.getEndDateTime());
        bundle.putString("receipt", receipt.getReceipt());
        bundle.putBoolean("comesFromRefuel", true);

        Fragment fragment = new ReceiptFragment();
        fragment.setArguments(bundle);

        RefuelHost hostCallbacks = (RefuelHost) this.activity;
        // Hides the progress indicator shown while polling or authorizing before the receipt
        // screen replaces this one.
        hostCallbacks.hideProgress();

        if (this.activity != null) {
            FragmentNavigator navigator = (FragmentNavigator) this.activity;
            navigator.showFragment(fragment, "RECEIPT_FRAGMENT");
        }
    }

    @Override
    public void onTransactionResult(final String errorMsg, Boolean isLocalError) {
        if (activity != null && isAdded()) {
            // Cleared so onResume does not replay a flow that ended in an error.
            RefuelFragment.receiptExpected = false;

            String title = getResources().getString(StringIds.error_title);
            // Defaults to leaving for the stations list; the PIN error codes below override it.
            navigateOnDismiss = true;
            String message;

            if (isLocalError) {
                message = errorMsg;
            } else {
                int code;
                try {
                    JSONObject json = new JSONObject(errorMsg);
                    code = json.getInt("Code");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // -999 is the fallback when the body is not JSON or has no integer "Code"; it
                    // still goes through ErrorMessages.
                    code = -999;
                }
                // For code 1017 or 117, for example {"Code":117}, the title becomes the PIN error
                // title and OK only closes the dialog, so the user can retry the PIN.
                if (code == 1017 || code == 117) {
                    title = getResources().getString(StringIds.pin_error_title);
                    navigateOnDismiss = false;
                }
                message = ErrorMessages.getErrorMessage(code, getContext());
            }

            if (this.activity != null) {
                String closeLabel = this.activity.getResources().getString(StringIds.dialog_ok);
                // A single OK button; the second label and handler are null.
                refuelErrorDialog = DialogFactory.createDialogWithTwoButtons(
                        this.activity, title, message,
                        closeLabel, this::onErrorDialogConfirm,
                        null, null);
                refuelErrorDialog.show();
            }
        }

        // Progress is hidden even when the fragment is detached and no dialog was shown.
        if (this.activity != null) {
            RefuelHost hostCallbacks = (RefuelHost) this.activity;
            hostCallbacks.hideProgress();
        }
    }

    @Override
    public boolean isReady() {
        return isAdded();
    }

    @Override
    public void stopPolling() {
        if (pollTimer != null) pollTimer.cancel();
    }

    @Override
    public void onStatusReceived(String rawStatus) {
        try {
            JSONObject json = new JSONObject(rawStatus);
            String flag = json.get("Status").toString();
            int code = json.getInt("Code");

            if (code == 0) {
                if ("RECEIPT_RECEIVED".equals(flag)) {
                    stopPolling();
                    hideSettingsDialog();
                    // Set before the paused check so that, when paused, onResume fetches the
                    // receipt instead.
                    RefuelFragment.receiptExpected = true;
                    if (!RefuelFragment.paused) {
                        showReceiptFlow();
                    }
                }
            } else {
                stopPolling();
                showErrorDialog(code);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            stopPolling();
            // Missing fields or malformed JSON stop polling and report the fallback code -999.
            showErrorDialog(-999);
        }
    }

    // region Private helpers

    // Polls the indoor receipt status; while offline, the settings dialog is offered instead.
    private void showSettingsAndPollReceipt() {
        if (activity != null) {
            // Opens the device's main settings screen.
            final Intent intent = new Intent("android.settings.SETTINGS");
            final RefuelFragment self = this;
            // Built here but not shown; the timer shows it only on ticks where the network is
            // unavailable.
            settingsDialog = DialogFactory.createDialogWithTwoButtons(
                    activity,
                    getResources().getString(StringIds.settings_dialog_title),
                    getResources().getString(StringIds.settings_dialog_message),
                    activity.getResources().getString(StringIds.settings_dialog_open),
                    view -> self.onSettingsOpen(intent, view),
                    getResources().getString(StringIds.settings_dialog_cancel),
                    self::onSettingsCancel);

            // Runs on the Timer's background thread, first immediately and then every
            // pollIntervalMs. Online ticks dismiss the settings dialog and fetch the status;
            // offline ticks show the dialog on the UI thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (activity != null) {
                        if (NetworkUtils.isNetworkConnected(activity)) {
                            dismissSettingsDialog();
                            // onDestroyView clears the loader, so it is rebuilt here when polling
                            // outlives the view.
                            if (receiptLoader == null) {
                                self.receiptLoader = new IndoorApi(self, getContext());
                            }
                            receiptLoader.fetchIndoorStatus(transactionMatchCode);
                        } else {
                            self.showSettingsDialogOnUiThread();
                        }
                    }
                }
            };
            // Cancels any earlier timer before replacing the field, so a repeated call does not
            // leave an older loop running.
            stopPolling();
            pollTimer = new Timer();
            pollTimer.schedule(timerTask, 0L, pollIntervalMs);
        }
    }

    /**
     * Hides the keyboard, then authorizes only a four-digit PIN, picking the product guid by pump
     * type and passing the indoor flag.
     */
    private void submitPin() {
        ViewUtils.hideKeyboard(activity);
        if (pinField != null) {
            String pinValue = pinField.getText().toString();
            // -1 when the fragment has no arguments or no mileage entry.
            int mileage = arguments != null ? arguments.getInt("mileage_number", -1) : -1;

            // Any other length, for example "123", is silently ignored and shows no progress.
            if (pinValue.length() == 4) {
                if (activity != null) {
                    RefuelHost hostCallbacks = (RefuelHost) activity;
                    hostCallbacks.showProgress();
                }
                // The presenter is null after onDestroyView, so it is rebuilt here.
                if (this.presenter == null) {
                    this.presenter = new AuthorizeApi(this, this.getContext());
                }

                // Wash and H2 pumps authorize with the product guid, other pumps with the vehicle product
                if (this.indoor) {
                    // In indoor mode a missing pump falls through to vehicleProduct; the third
                    // argument passed to authorize is the indoor flag.
                    if (selectedPump != null && (selectedPump.getPumpIdentifier().equals("Wash")
                            || selectedPump.getPumpIdentifier().equals("WashBox")
                            || selectedPump.getPumpIdentifier().equals("H2"))) {
                        this.presenter.authorize(pinValue, mileage, true, productGuid);
                    } else {
                        this.presenter.authorize(pinValue, mileage, true, vehicleProduct);
                    }
                } else {
                    if (selectedPump.getPumpIdentifier().equals("Wash")
                            || selectedPump.getPumpIdentifier().equals("WashBox")
                            || selectedPump.getPumpIdentifier().equals("H2")) {
                        this.presenter.authorize(pinValue, mileage, false, productGuid);
                    } else {
                        this.presenter.authorize(pinValue, mileage, false, vehicleProduct);
                    }
                }
            }
        }
    }

    /**
     * Called from onResume for a flow that finished while paused: indoor fetches the receipt,
     * outdoor replays onTransactionStarted to reach the refuelling screen.
     */
    private void handleReceiptResult(String storedGuid) {
        if (this.indoor) {
            this.showReceiptFlow();
        } else {
            this.onTransactionStarted(storedGuid, false);
        }
    }

    /**
     * Passes this fragment as the ReceiptListener for the fetched receipt.
     */
    private void showReceiptFlow() {
        new ReceiptRepository().fetchReceiptDetail(this.activity, this);
    }

    /**
     * Requests focus first so that showSoftInput has a focused field to attach the keyboard to.
     */
    private void focusPinField() {
        pinField.requestFocus();
        if (this.activity != null) {
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Yes/No confirmation for aborting; it is only built here, not shown.
     */
    private void buildPinDialog() {
        String title = getResources().getString(StringIds.abort_dialog_title);
        String message = getResources().getString(StringIds.abort_dialog_message);
        String submit = getResources().getString(StringIds.dialog_yes);
        String cancel = getResources().getString(StringIds.dialog_no);
        pinDialog = DialogFactory.createDialogWithTwoButtons(
                activity, title, message,
                submit, this::onPinDialogConfirm,
                cancel, this::onPinDialogCancel);
    }

    /**
     * Callbacks run on the main executor so they can show toasts and touch the PIN field. Errors
     * and failed attempts only show a toast; success fills in and submits the stored PIN.
     */
    private void setupBiometricAuth() {
        Executor executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int code, CharSequence str) {
                        super.onAuthenticationError(code, str);
                        Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(getContext(), getString(StringIds.biometric_failed), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Toast.makeText(getContext(), getString(StringIds.biometric_succeeded), Toast.LENGTH_LONG).show();
                        RefuelFragment.this.restorePinFromStorage();
                    }
                });
        // Device credential fallback is allowed and no explicit confirmation is needed after a
        // passive scan.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(StringIds.biometric_prompt_title))
                .setSubtitle(getString(StringIds.biometric_prompt_subtitle))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();
    }

    /**
     * The stored PIN goes through the same four-digit check in submitPin as a typed one.
     */
    private void restorePinFromStorage() {
        final String savedPin = PrefsUtils.getStringPref(this.getContext(), "biometrics_pin_val_key");
        pinField.setText(savedPin);
        submitPin();
    }

    /**
     * All three conditions are needed: asked before, accepted, and a non-empty stored PIN.
     * Declining sets checked but not enabled, so no prompt follows.
     */
    private boolean isBiometricPinEnabled(Context context) {
        boolean checked = PrefsUtils.getBooleanPref(context, "pin_biometrics_auth_checked");
        boolean enabled = PrefsUtils.getBooleanPref(context, "pin_biometrics_auth_enabled");
        boolean pinUnstored = TextUtils.isEmpty(PrefsUtils.getStringPref(this.getContext(), "biometrics_pin_val_key"));
        return enabled && checked && !pinUnstored;
    }

    /**
     * Used for polling errors; OK always leads to the stations list.
     */
    private void showErrorDialog(int code) {
        if (activity == null || !isAdded()) return;

        final String title = getResources().getString(StringIds.error_title);
        // The error_with_code text followed by the code in brackets, for example "...[42]" for
        // code 42.
        String message = getResources().getString(StringIds.error_with_code) + "[" + code + "]";
        final RefuelFragment self = this;

        if (this.activity != null) {
            String closeLabel = this.activity.getResources().getString(StringIds.dialog_ok);
            errorDialog = DialogFactory.createDialogWithTwoButtons(
                    this.activity, title, message,
                    closeLabel, self::onErrorNavigate,
                    null, null);
            errorDialog.show();
        }
    }

    private void navigateToStations() {
        if (activity != null) {
            FragmentNavigator navigator = (FragmentNavigator) activity;
            navigator.showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        }
    }

    /**
     * Called from the Timer thread; the dialog is shown by posting to the UI thread.
     */
    private void showSettingsDialogOnUiThread() {
        if (activity != null) {
            final RefuelFragment self = this;
            activity.runOnUiThread(() -> self.showSettingsDialogIfHidden());
        }
    }

    /**
     * Skips showing when the dialog is already visible, so repeated offline ticks do not stack it.
     */
    private void showSettingsDialogIfHidden() {
        if (settingsDialog != null && !settingsDialog.isShowing()) {
            settingsDialog.show();
        }
    }

    /**
     * Dismisses only while the activity is alive and the dialog is visible.
     */
    private void hideSettingsDialog() {
        if (activity != null && !activity.isDestroyed() && settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

    private void dismissSettingsDialog() {
        if (activity != null && !activity.isDestroyed() && settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

    /**
     * Hides the settings dialog and progress, then replaces the container with
     * RefuelStatusFragment, passing the station, the pump and the transaction guid.
     */
    private void navigateToRefuelling(String transactionGuid) {
        hideSettingsDialog();
        GasStation station = null;
        FuelPump pump = null;

        if (arguments != null) {
            station = (GasStation) arguments.getSerializable("selected_station");
            pump = (FuelPump) arguments.getSerializable("selected_pump");
        }

        // Same fallback as onStart: prefs JSON fills in whatever the arguments lack.
        if (station == null) {
            station = new Gson().fromJson(PrefsUtils.getStringPref(this.getContext(), "selected_station"), GasStation.class);
        }
        if (pump == null) {
            pump = new Gson().fromJson(PrefsUtils.getStringPref(this.getContext(), "selected_pump"), FuelPump.class);
        }

        if (activity != null) {
            RefuelHost hostCallbacks = (RefuelHost) activity;
            hostCallbacks.hideProgress();
        }

        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", pump);
        args.putString("transactionGuid", transactionGuid);

        Fragment refuelFragment = new RefuelStatusFragment();
        refuelFragment.setArguments(args);
        // Added to the back stack, so Back from the status screen returns here.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(AnimRes.enter, AnimRes.exit, AnimRes.pop_enter, AnimRes.pop_exit)
                .replace(ViewIds.container, refuelFragment, "REFUELLING_FRAGMENT")
                .addToBackStack(null)
                .commit();
    }

    /**
     * On the first success on a device that can authenticate, asks whether to enable biometrics;
     * otherwise, if biometrics are enabled, updates the stored PIN when the typed one differs.
     * Both paths then finish through finishPinEntry.
     */
    private void startBiometricEnrollment(String transactionGuid) {
        if (BiometricHelper.canAuthenticate(activity)
                && !PrefsUtils.getBooleanPref(this.getContext(), "pin_biometrics_auth_checked")) {
            String title = getResources().getString(StringIds.biometric_enroll_title);
            String message = getResources().getString(StringIds.biometric_enroll_message);
            String enableLabel = getResources().getString(StringIds.dialog_yes);
            String notNowLabel = getResources().getString(StringIds.dialog_no);
            final RefuelFragment self = this;
            biometricDialog = DialogFactory.createDialogWithTwoButtons(
                    activity, title, message,
                    enableLabel, view -> self.onBiometricEnableConfirm(transactionGuid, view),
                    notNowLabel, view -> self.onBiometricDeclined(transactionGuid, view));
            biometricDialog.show();
        } else {
            if (BiometricHelper.canAuthenticate(activity)
                    && PrefsUtils.getBooleanPref(this.getContext(), "pin_biometrics_auth_enabled")) {
                String storedPin = PrefsUtils.getStringPref(this.getContext(), "biometrics_pin_val_key");
                // For example, with "1234" stored and "5678" typed, "5678" is stored and a toast
                // says so.
                if (!storedPin.equals(pinField.getText().toString())) {
                    PrefsUtils.putStringPref(this.getContext(), "biometrics_pin_val_key", pinField.getText().toString());
                    Toast.makeText(this.getContext(), getString(StringIds.biometric_pin_updated), Toast.LENGTH_LONG).show();
                }
            }
            finishPinEntry(transactionGuid);
        }
    }

    /**
     * Indoor starts receipt polling; outdoor marks receiptExpected and navigates unless paused,
     * leaving a paused case to onResume.
     */
    private void finishPinEntry(String transactionGuid) {
        if (this.indoor) {
            this.showSettingsAndPollReceipt();
        } else {
            RefuelFragment.receiptExpected = true;
            if (!RefuelFragment.paused) {
                navigateToRefuelling(transactionGuid);
            }
        }
        // Cleared after the PIN has been stored or compared above, so it is not left on screen.
        pinField.setText("");
    }

    // endregion

    // region Click handlers

    private void onErrorNavigate(View view) {
        errorDialog.dismiss();
        ((FragmentNavigator) this.activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    private void onSettingsOpen(Intent intent, View view) {
        settingsDialog.dismiss();
        activity.startActivity(intent);
    }

    private void onSettingsCancel(View view) {
        settingsDialog.dismiss();
    }

    /**
     * Aborts through a FillingApi built with a null view, then leaves for the stations list.
     */
    private void onPinDialogConfirm(View view) {
        pinDialog.dismiss();
        if (pumpSession == null) {
            pumpSession = new FillingApi(null, this.getContext());
        }
        // Indoor polling is stopped so the timer does not keep fetching after the user has left.
        pumpSession.abortTransaction();
        if (this.indoor) {
            stopPolling();
        }
        this.navigateToStations();
    }

    private void onPinDialogCancel(View view) {
        pinDialog.dismiss();
    }

    /**
     * OK on the authorization error dialog; navigation depends on the code handled in
     * onTransactionResult.
     */
    private void onErrorDialogConfirm(View view) {
        refuelErrorDialog.dismiss();
        if (navigateOnDismiss) {
            navigateToStations();
        }
        // Reset to the default so the next error dialog navigates unless its code says otherwise.
        navigateOnDismiss = true;
    }

    /**
     * Taps within 1000 ms of the last accepted tap are ignored; for example, taps at 5000, 5600
     * and 6100 ms submit at 5000 and 6100 only.
     */
    private void onPinSubmitClicked(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) return;
        lastClickTime = SystemClock.elapsedRealtime();
        submitPin();
    }

    private void onHelpDialogDismiss(View view) {
        helpDialog.dismiss();
    }

    /**
     * The help dialog appears only in "dialog" mode; other modes do nothing on tap.
     */
    private void onHelpClicked(View view) {
        if (activity != null && getString(StringIds.pin_help_mode).equals("dialog")) {
            String title = getResources().getString(StringIds.pin_help_title);
            String message = getResources().getString(StringIds.pin_help_message);
            String closeLabel = getResources().getString(StringIds.dialog_ok);
            final RefuelFragment self = this;
            helpDialog = DialogFactory.createDialogWithTwoButtons(
                    activity, title, message,
                    closeLabel, self::onHelpDialogDismiss,
                    null, null);
            helpDialog.show();
        }
    }

    private void onStationsOptionClicked(View view) {
        receiptOptionsDialog.dismiss();
        ((FragmentNavigator) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    private void onHistoryOptionClicked(View view) {
        receiptOptionsDialog.dismiss();
        ((FragmentNavigator) activity).showFragment(new ReceiptListFragment(), "RECEIPT_HISTORY_FRAGMENT");
    }

    /**
     * Stores the typed PIN and sets both flags before finishing, so the next PIN screen prompts
     * for biometrics.
     */
    private void onBiometricEnableConfirm(String transactionGuid, View view) {
        biometricDialog.dismiss();
        PrefsUtils.putStringPref(this.getContext(), "biometrics_pin_val_key", pinField.getText().toString());
        PrefsUtils.putBooleanPref(this.getContext(), "pin_biometrics_auth_enabled", true);
        PrefsUtils.putBooleanPref(this.getContext(), "pin_biometrics_auth_checked", true);
        finishPinEntry(transactionGuid);
    }

    /**
     * Records the decline (checked but not enabled) so the question is not asked again.
     */
    private void onBiometricDeclined(String transactionGuid, View view) {
        biometricDialog.dismiss();
        finishPinEntry(transactionGuid);
        PrefsUtils.putBooleanPref(this.getContext(), "pin_biometrics_auth_enabled", false);
        PrefsUtils.putBooleanPref(this.getContext(), "pin_biometrics_auth_checked", true);
    }

    /**
     * Requires onCreateView to have run, because buildPinDialog creates the dialog there.
     */
    public void showPinDialog() {
        pinDialog.show();
    }

    // endregion
}
