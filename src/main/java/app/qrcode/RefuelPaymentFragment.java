/*
 * Shows a payment QR code for a transaction match code and follows that transaction until it needs
 * a PIN, mileage, direct authorization or a receipt. For most payment types it first loads the
 * user's cards and asks the user to confirm a default card. Continuing starts a Timer that polls
 * the indoor status, while OTHER_PAYMENT starts polling at once. onStatusReceived reads each reply
 * and stops polling once the status calls for a PIN or mileage step, a receipt or an error; it
 * then navigates, authorizes through AuthorizeApi or fetches the receipt. The static paused,
 * pinRequired and hasError flags let onResume finish a step whose reply came while paused, and the
 * error dialog leads back to the stations tab.
 */
package app.qrcode;

import app.api.AuthorizeApi;
import app.api.IndoorApi;
import app.api.CardPaymentRequests;

import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.FragmentNavigator;
import host.HostActivityCallbacks;
import host.RefuelHost;

import app.cards.CardListView;
import app.cards.FleetCardFragment;

import app.model.ApiResult;
import app.model.CardList;
import app.model.FleetCard;
import app.model.GasStation;
import app.model.PaymentCard;
import app.model.ReceiptDto;
import app.model.RedirectResponse;
import app.model.SimpleResponse;

import app.pincode.RefuelEvents;
import app.pincode.RefuelFragment;


import app.receipts.ReceiptFragment;
import app.receipts.ReceiptListFragment;
import app.receipts.ReceiptListener;

import app.stations.StationsTabsFragment;

import app.data.remote.ReceiptRepository;

import app.helpers.DialogFactory;
import app.helpers.ErrorMessages;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RefuelPaymentFragment extends Fragment implements PaymentStatusView, CardListView, RefuelEvents, ReceiptListener {

    /**
     * Each dialog field holds the latest dialog built for its purpose. Its click listeners dismiss
     * through the field, so the field is assigned before the dialog is shown.
     */
    private AlertDialog errorDialog;
    private AlertDialog paymentDialog;
    private AlertDialog actionDialog;
    private AlertDialog confirmDialog;
    private AlertDialog connectionDialog;
    private AlertDialog responseDialog;
    /**
     * Comes from the "transaction_match_code" argument. It is encoded into the QR image, sent with
     * every status request and passed on to the PIN and mileage screens.
     */
    private String transactionMatchCode;
    /**
     * A cancelled Timer cannot be scheduled again, so startStatusPolling replaces this one each
     * time it runs.
     */
    private Timer pollTimer;
    /**
     * Static, so all instances share this slot; startStatusPolling overwrites it with a task bound
     * to the current fragment.
     */
    private static TimerTask pollTask;
    /**
     * Created in onCreate with this fragment as its callback. Code that uses it recreates it if it
     * is null.
     */
    private AuthorizeApi receiptFetcher;
    /**
     * Captured in onCreate and cast to FragmentNavigator, HostActivityCallbacks and RefuelHost.
     * The host activity must implement all three, or those casts throw ClassCastException.
     */
    private Activity hostActivity;
    /**
     * Set to null in onDestroyView. Most callers create a new one when they find it null.
     */
    private IndoorApi transactionChecker;

    /**
     * Read from resources in onCreate and used as the repeat period of every poll timer. It must be
     * positive or Timer.schedule throws.
     */
    private static int pollIntervalMs;

    /**
     * Reloaded from the "request_mileage" preference on every status reply. The deferred step in
     * onResume uses the value from the last reply.
     */
    private boolean mileageEnabled = false;
    /**
     * Set by onPause and onStop, cleared by onResume. While it is true a status reply does not navigate. onResume later
     * completes the PIN or mileage step from pinRequired instead.
     */
    private static boolean paused;
    /**
     * Static. Set when the status reaches WAITING_FOR_MOBILEAUTH_RESPONSE, so that onResume can
     * open the deferred PIN or mileage step; onCreateView resets it.
     */
    private static boolean pinRequired;
    /**
     * Static. Set on a non-zero status code and cleared when the error dialog is confirmed or a
     * new flow starts.
     */
    private static boolean hasError;
    /** Set when the receipt status came while paused; onResume then fetches the receipt. */
    private boolean receiptPending;

    /**
     * Falls back to the station JSON saved in preferences when the arguments carry none. The
     * toolbar title and the next screens both need it.
     */
    private GasStation selectedStation = null;

    /**
     * True only when the saved payment type is OTHER_PAYMENT. Such payments skip card selection.
     */
    private boolean isOtherPayment;
    /**
     * Filled together by onCardsLoaded from the first default card. Which of them is null decides
     * which card dialog appears.
     */
    private String defaultCardPlate;
    private String defaultCardNumber;
    /**
     * Set to false for payment errors 1017 and 117 so that confirming the response dialog keeps
     * the user on this screen. Any other result lets confirmation open the stations tab.
     */
    boolean canRetry;
    /**
     * Counts direct authorizations so that authorize runs at most once per reservation. An
     * INDOOR_RESERVED status resets it to zero.
     */
    private int retryCount = 0;

    /**
     * Returns false while the fragment is detached or no active network exists. It is also called
     * from the Timer thread inside the poll task.
     */
    private boolean hasNetworkConnection() {
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    /**
     * Built once the view exists. showPaymentDialog would fail before onCreateView has run. Confirming
     * aborts the transaction and stops polling before it leaves for the stations tab.
     */
    private void createPaymentDialog() {
        paymentDialog = DialogFactory.createDialogWithTwoButtons(getActivity(), getResources().getString(StringIds.cancelPaymentTitle), getResources().getString(StringIds.cancelPaymentMessage), getResources().getString(StringIds.cancelPaymentConfirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentDialog.dismiss();
                // The checker may have been cleared in onDestroyView, so a new one is made before
                // the abort request.
                if (transactionChecker == null) {
                    transactionChecker = new IndoorApi(RefuelPaymentFragment.this, getContext());
                }
                transactionChecker.abortTransaction();
                stopPolling();
                if (hostActivity != null) {
                    ((FragmentNavigator) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                }
            }
        }, getResources().getString(StringIds.cancelPaymentDismiss), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentDialog.dismiss();
            }
        });
    }

    private void dismissConnectionDialog() {
        if (getActivity() != null && !getActivity().isDestroyed() && connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }
    }

    /**
     * The poll task runs on the Timer's thread, so the connection dialog is shown by posting to
     * the UI thread. The payment dialog is hidden so that only the connection prompt remains.
     */
    private void showConnectionDialogOnUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connectionDialog != null && !connectionDialog.isShowing()) {
                        connectionDialog.show();
                    }
                    dismissPaymentDialog();
                }
            });
        }
    }

    public void showPaymentDialog() {
        paymentDialog.show();
    }

    public void dismissPaymentDialog() {
        if (getActivity() != null && !getActivity().isDestroyed() && paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        hostActivity = getActivity();
        // Static, so every onCreate overwrites the value for all instances with the same resource
        // integer.
        pollIntervalMs = getResources().getInteger(IntegerIds.statusPollInterval);
        receiptFetcher = new AuthorizeApi(this, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(LayoutIds.fragmentRefuelPayment, container, false);
        ImageView imgQR = fragmentView.findViewById(ViewIds.qrCodeImage);
        String paymentType = PrefsUtils.getStringPref(getContext(), "payment_type_value");
        // Any other payment type goes through card selection before polling.
        isOtherPayment = paymentType.equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name());

        // These flags are static and may still hold values from an earlier payment, so each new
        // view starts from a clean state.
        pinRequired = false;
        hasError = false;

        // aqui recibimos la estacion seleccionada
        Bundle passedBundle = getArguments();
        if (passedBundle != null) {
            selectedStation = (GasStation) passedBundle.getSerializable("selected_station");
            transactionMatchCode = passedBundle.getString("transaction_match_code");
        }
        if (selectedStation == null) {
            selectedStation = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_station"), GasStation.class);
        }
        // The toolbar and QR setup run only while the host activity is known. The payment flow
        // below starts either way.
        if (hostActivity != null) {

        ((HostActivityCallbacks) hostActivity).setToolbarVisibility(View.VISIBLE);
        ((HostActivityCallbacks) hostActivity).setToolbarTitle(selectedStation.getName());
        ((HostActivityCallbacks) hostActivity).configureToolbar(false, false);

        // crea el QR
        WindowManager wManager = (WindowManager) hostActivity.getSystemService(Activity.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The QR side is three quarters of the shorter screen side. A 1080×1920 display in either
        // orientation gives 1080 × 3 / 4 = 810 px.
        if (width >= height) {
            width = height;
        }
        int imgSize = width * 3 / 4;
        // Encodes the match code as plain text into a square bitmap that is imgSize pixels on each
        // side.
        QRGEncoder qrEncoder = new QRGEncoder(transactionMatchCode, null, "TEXT_TYPE", imgSize);
        imgQR.setImageBitmap(qrEncoder.getBitmap());

        }
        if (!isOtherPayment) {
            startPaymentFlow();
        } else {
            startStatusPolling(transactionMatchCode);
        }

        // Built after the flow has started. showPaymentDialog only works from this point on.
        createPaymentDialog();
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The poll runs on the Timer's thread; it stops with the view, and onCreateView starts the
        // payment flow again.
        stopPolling();
        transactionChecker = null;
    }

    /**
     * Dialogs are closed while the fragment is not visible. With paused set, status replies store
     * their next step instead of navigating.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissConnectionDialog();
        dismissPaymentDialog();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (receiptPending) {
            receiptPending = false;
            showPromptDialog();
        }
        // Finishes a PIN, mileage or direct authorization step that a status reply deferred while
        // paused. The 500 ms delay lets the host finish resuming before the fragment is replaced.
        if (pinRequired && !hasError) {

            // Same arguments that onStatusReceived passes when it navigates directly.
            Bundle bundle = new Bundle();
            bundle.putString("transaction_match_code", transactionMatchCode);
            bundle.putString("environment_in_use", "indoor");
            bundle.putSerializable("selected_station", selectedStation);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((RefuelHost) getActivity()).hideProgress();
                    }
                    // Neither PIN nor mileage needed: authorize directly, only once, as
                    // onStatusReceived does.
                    if (!mileageEnabled && PrefsUtils.getBooleanPref(hostActivity, "ignore_pin_flag")) {
                        pinRequired = false;
                        // retryCount is shared with onStatusReceived, so an authorization already
                        // sent from there is not repeated here.
                        if (retryCount == 0) {
                            if (receiptFetcher == null) {
                                receiptFetcher = new AuthorizeApi(RefuelPaymentFragment.this, hostActivity);
                            }
                            receiptFetcher.authorize("", -1, true, "");
                            retryCount++;
                        }
                        return;
                    }
                    Fragment fragment;
                    String label;
                    // Mileage takes priority. The PIN screen opens only when mileage is not
                    // requested.
                    if (!mileageEnabled) {
                        fragment = new RefuelFragment();
                        fragment.setArguments(bundle);
                        label = "PIN_CODE_FRAGMENT";
                    } else {
                        fragment = new app.mileage.RefuelFragment();
                        fragment.setArguments(bundle);
                        label = "MILEAGE_FRAGMENT";
                    }
                    ((FragmentNavigator) hostActivity).showFragment(fragment, label);
                }
            }, 500);
        }
        // Closes a connection prompt from an earlier poll once the network is back.
        if (hasNetworkConnection()) {
            dismissConnectionDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop sets paused as well, so a reply that comes between onPause and onStop is still
        // deferred.
        paused = true;
    }

    @Override
    public boolean isReady() {
        // isAdded keeps status callbacks from touching a fragment that is not attached.
        return isAdded();
    }

    // region authorization polling
    public void startStatusPolling(final String transactionMatchCode) {
        if (transactionChecker == null) {
            transactionChecker = new IndoorApi(this, getContext());
        }
        // Opens the system settings screen when the user accepts the no-connection prompt.
        final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        if (getActivity() != null) {
            connectionDialog = DialogFactory.createDialogWithTwoButtons(getActivity(), getResources().getString(StringIds.noConnectionTitle), getResources().getString(StringIds.noConnectionMessage), getActivity().getResources().getString(StringIds.openSettings), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectionDialog.dismiss();
                    hostActivity.startActivity(settingsIntent);
                }
            }, getResources().getString(StringIds.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectionDialog.dismiss();
                }
            });
        }
        // Each run asks for the status when the fragment is attached and online, and shows the
        // offline prompt otherwise. Replies return through onStatusReceived.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (hasNetworkConnection()) {
                        dismissConnectionDialog();
                        if (transactionChecker == null) {
                            transactionChecker = new IndoorApi(RefuelPaymentFragment.this, getContext());
                        }
                        transactionChecker.fetchIndoorStatus(transactionMatchCode);
                    } else {
                        showConnectionDialogOnUi();
                    }
                }
            }
        };
        // Cancels the previous timer first so that two timers never poll the same transaction.
        stopPolling();
        pollTimer = new Timer();
        pollTimer.schedule(pollTask, 1000, pollIntervalMs);

    }

    @Override
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Override
    public void onStatusReceived(String response) {
        try {
            JSONObject statusObj = new JSONObject(response);
            String statusString = statusObj.get("Status").toString();
            int code = statusObj.getInt("Code");
            // Both flags were stored by onCardsLoaded from the default card's settings.
            mileageEnabled = PrefsUtils.getBooleanPref(getContext(), "request_mileage");
            boolean ignorePin = PrefsUtils.getBooleanPref(getContext(), "ignore_pin_flag");
            if (code == 0) {
                // A status that matches no case is ignored, and the timer keeps polling.
                switch (statusString) {
                    case "WAITING_FOR_MOBILEAUTH_RESPONSE":
                        // Polling stops because the next step is PIN entry, mileage entry or a
                        // direct authorization.
                        stopPolling();
                        pinRequired = true;
                        hasError = false;
                        // While paused, pinRequired stays true and onResume carries out the step
                        // later.
                        if (!paused) {
                            Bundle bundle = new Bundle();
                            bundle.putString("transaction_match_code", transactionMatchCode);
                            bundle.putString("environment_in_use", "indoor");
                            bundle.putSerializable("selected_station", selectedStation);
                            // neither PIN nor mileage needed: authorize directly, only once
                            if (!mileageEnabled && ignorePin) {
                                // No PIN step follows, so a later resume must not open one.
                                pinRequired = false;
                                // Runs only for the first such reply. Later polls answering the
                                // same status do not send a second authorization.
                                if (retryCount == 0) {
                                    if (receiptFetcher == null) {
                                        receiptFetcher = new AuthorizeApi(this, getContext());
                                    }
                                    receiptFetcher.authorize("", -1, true, "");
                                    // Stops polling again, even though it already stopped at the
                                    // start of this case.
                                    stopPolling();
                                    retryCount++;
                                }
                            } else {
                                Fragment fragment;
                                String label;
                                if (!mileageEnabled) {
                                    fragment = new RefuelFragment();
                                    fragment.setArguments(bundle);
                                    label = "PIN_CODE_FRAGMENT";
                                } else {
                                    fragment = new app.mileage.RefuelFragment();
                                    fragment.setArguments(bundle);
                                    label = "MILEAGE_FRAGMENT";
                                }
                                ((FragmentNavigator) hostActivity).showFragment(fragment, label);
                            }

                        }
                        break;
                    case "WAITING_FOR_RECEIPT":
                        // Asks for the status again right away, alongside the timer's regular
                        // polls.
                        transactionChecker.fetchIndoorStatus(transactionMatchCode);
                        break;
                    // Once the receipt exists, the receipt is fetched immediately, or later in
                    // onResume if the fragment is paused.
                    case "RECEIPT_RECEIVED":
                        stopPolling();
                        dismissConnectionDialogIfShown();
                        if (!paused) {
                            showPromptDialog();
                        } else {
                            receiptPending = true;
                        }
                        break;
                    case "INDOOR_RESERVED":
                        // A fresh reservation clears earlier state so that a later mobile-auth
                        // reply can authorize again.
                        retryCount = 0;
                        pinRequired = false;
                        hasError = false;
                        break;
                }
            } else {
                stopPolling();
                // Setting pinRequired together with hasError keeps onResume from opening the PIN screen
                // after an error.
                pinRequired = true;
                hasError = true;
                // The code appears in the dialog text, for example "[1017]".
                showErrorDialog(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be parsed ends polling and shows error -999.
            stopPolling();
            showErrorDialog(-999);
        }

    }
    // endregion

    private void dismissConnectionDialogIfShown() {
        // Checks the activity captured in onCreate instead of getActivity().
        if (hostActivity != null && !hostActivity.isDestroyed()) {
            if (connectionDialog != null && connectionDialog.isShowing()) {
                connectionDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the receipt detail through a new repository and passes this fragment as the listener
     * for the result.
     */
    private void showPromptDialog() {
        ReceiptRepository receiptRepo = new ReceiptRepository();
        receiptRepo.fetchReceiptDetail(hostActivity, this);
    }

    @Override
    public void openReceiptFragment(ReceiptDto receipt) {
        // Copies the receipt fields into arguments. comesFromRefuel marks that the receipt screen
        // was opened from this flow.
        Bundle receiptBundle = new Bundle();
        receiptBundle.putString("transactionGuid", receipt.getGuid());
        receiptBundle.putString("transactionFlag", receipt.getStatus());
        receiptBundle.putString("receiptStartDate", receipt.getStartDateTime());
        receiptBundle.putString("receiptEndDate", receipt.getEndDateTime());
        receiptBundle.putString("receipt", receipt.getReceipt());
        receiptBundle.putBoolean("comesFromRefuel", true);
        Fragment receiptFragment = new ReceiptFragment();
        receiptFragment.setArguments(receiptBundle);
        ((RefuelHost) hostActivity).hideProgress();
        if (hostActivity != null) {
            ((FragmentNavigator) hostActivity).showFragment(receiptFragment, "RECEIPT_FRAGMENT");
        }

    }

    @Override
    public void onTransactionStarted(String transactionGuid, boolean saveInPrefs) {
        // The GUID is saved under "m_transaction_guid" only when the caller asks for it. The
        // status check below runs in both cases.
        if (saveInPrefs) {
            PrefsUtils.putStringPref(getContext(), "m_transaction_guid", transactionGuid);
        }
        // Assumes transactionChecker exists. It is cleared in onDestroyView and created on demand elsewhere.
        transactionChecker.fetchIndoorStatus(transactionMatchCode);
    }

    /**
     * The message adds the code in brackets; -999 stands for a reply that could not be parsed.
     * Pressing OK clears hasError and returns to the stations tab.
     */
    private void showErrorDialog(int code) {
        // Shows nothing while the fragment is detached. isAdded is the same check that isReady and
        // isActive expose.
        if (getActivity() != null && isAdded()) {
            String title = getResources().getString(StringIds.alertTitle);
            String message = getResources().getString(StringIds.errorMessage) + "[" + code + "]";
            if (getActivity() != null) {
                errorDialog = DialogFactory.createDialogWithTwoButtons(getActivity(), title, message, getActivity().getResources().getString(StringIds.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.dismiss();
                        hasError = false;
                        ((FragmentNavigator) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                    }
                }, null, null);
                errorDialog.show();
            }
        }
    }

    @Override
    public void onCardsLoaded(CardList cardList, ApiResult result) {
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
        // Created here so that the abort actions in the dialogs below have a checker to call.
        if (transactionChecker == null) {
            transactionChecker = new IndoorApi(this, getContext());
        }
        // Cleared first, so a missing or empty card list leads to the no-default-card dialog.
        defaultCardPlate = defaultCardNumber = null;
        if (cardList != null) {
            for (PaymentCard pCard : cardList.getFleetCards()) {
                boolean isDefault = pCard.isDefault();
                String cardTag = pCard.getVehicleLicensePlate();
                String cardCaption = pCard.getNumber();
                if (isDefault) {
                    defaultCardPlate = cardTag;
                    defaultCardNumber = cardCaption;
                    // The preference stores the inverse of the card's request-PIN setting.
                    boolean ignorePin = !pCard.getRequestPin();
                    boolean requiresMileage = pCard.getRequestMileage();
                    PrefsUtils.putBooleanPref(getContext(), "ignore_pin_flag", ignorePin);
                    PrefsUtils.putBooleanPref(getContext(), "request_mileage", requiresMileage);
                    break;
                }
            }
        }
        // First branch: a default card with a plate. Second: no default card found, or one whose
        // plate and number are both null. Last: a default card with a number but no plate.
        if (defaultCardPlate != null) {
            actionDialog = DialogFactory.createDialogWithThreeButtons(hostActivity, getResources().getString(StringIds.paymentCardTitle), getString(StringIds.defaultCardMessage), defaultCardPlate, getResources().getString(StringIds.continuePayment), view -> onActionRetryClicked(view), getString(StringIds.changeCard), view -> onScanCardClicked(view), getResources().getString(StringIds.cancel), view -> onStationsClicked(view));
        } else if (defaultCardNumber == null) {
            actionDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, getResources().getString(StringIds.paymentCardTitle), getString(StringIds.noDefaultCardMessage), getString(StringIds.addCard), view -> onCardsWithoutQrClicked(view), getResources().getString(StringIds.cancel), view -> onDismissToStationsClicked(view));
        } else {
            actionDialog = DialogFactory.createDialogWithThreeButtons(hostActivity, getResources().getString(StringIds.paymentCardTitle), getString(StringIds.defaultCardMessage), defaultCardPlate, getResources().getString(StringIds.continuePayment), view -> onReloadClicked(view), getString(StringIds.changeCard), view -> onAddCardClicked(view), getResources().getString(StringIds.cancel), view -> onCancelToStationsClicked(view));
        }
        actionDialog.show();
    }

    /**
     * Card-editing callbacks from CardListView do nothing on this screen.
     */
    @Override
    public void onAliasInserted(RedirectResponse response, ApiResult result) {

    }

    @Override
    public void onCardListUpdated(ArrayList<FleetCard> cardList, ApiResult result) {

    }

    @Override
    public void onCardAdded(ApiResult simpleResponse) {

    }

    @Override
    public void onCardUpdated(SimpleResponse updateResponse, ApiResult result) {

    }

    @Override
    public void onCardDeleted(SimpleResponse deleteResponse, ApiResult result) {

    }

    @Override
    public void onDefaultCardSet(SimpleResponse response, ApiResult result) {

    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    // region dialog click listeners
    private void onResponseDialogConfirm(View v) {
        responseDialog.dismiss();
        if (canRetry) {
            openStationsTab();
        }
        canRetry = true;
    }

    /**
     * Continuing with the default card starts status polling for this transaction.
     */
    private void onActionRetryClicked(View v) {
        actionDialog.dismiss();
        startStatusPolling(transactionMatchCode);
    }

    /**
     * Opens card selection with from_qr_code set and switches the tab bar to index 3. Unlike the
     * cancel actions, it does not abort the transaction.
     */
    private void onScanCardClicked(View v) {
        Fragment fleetFragment = new FleetCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("set_default_fleet_card", true);
        args.putBoolean("from_qr_code", true);
        args.putBoolean("enable_back_button", true);
        fleetFragment.setArguments(args);
        ((FragmentNavigator) hostActivity).showFragment(fleetFragment, "CARDS_FRAGMENT");
        ((HostActivityCallbacks) hostActivity).selectTab(3, true);
        actionDialog.dismiss();
    }

    /**
     * Aborts the transaction as it leaves, so the station side does not keep waiting for this
     * payment.
     */
    private void onStationsClicked(View v) {
        ((FragmentNavigator) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        transactionChecker.abortTransaction();
        actionDialog.dismiss();
    }

    private void onReloadClicked(View v) {
        actionDialog.dismiss();
        startStatusPolling(transactionMatchCode);
    }

    private void onAddCardClicked(View v) {
        Fragment fleetFragment = new FleetCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("set_default_fleet_card", true);
        args.putBoolean("from_qr_code", true);
        args.putBoolean("enable_back_button", true);
        fleetFragment.setArguments(args);
        ((FragmentNavigator) hostActivity).showFragment(fleetFragment, "CARDS_FRAGMENT");
        ((HostActivityCallbacks) hostActivity).selectTab(3, true);
        actionDialog.dismiss();
    }

    private void onCancelToStationsClicked(View v) {
        ((FragmentNavigator) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        transactionChecker.abortTransaction();
        actionDialog.dismiss();
    }

    /**
     * Used when no default card exists. Card management opens without from_qr_code, and the
     * transaction is aborted.
     */
    private void onCardsWithoutQrClicked(View v) {
        Fragment fleetFragment = new FleetCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("set_default_fleet_card", true);
        args.putBoolean("enable_back_button", true);
        fleetFragment.setArguments(args);
        ((FragmentNavigator) hostActivity).showFragment(fleetFragment, "CARDS_FRAGMENT");
        ((HostActivityCallbacks) hostActivity).selectTab(3, true);
        transactionChecker.abortTransaction();
        actionDialog.dismiss();
    }

    private void onDismissToStationsClicked(View v) {
        ((FragmentNavigator) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        transactionChecker.abortTransaction();
        actionDialog.dismiss();
    }

    /**
     * Option offered by the receipt-unavailable dialog.
     */
    private void onReceiptHistoryClicked(View v) {
        ((FragmentNavigator) hostActivity).showFragment(new ReceiptListFragment(), "RECEIPT_HISTORY_FRAGMENT");
    }

    private void onStationsOnlyClicked(View v) {
        ((FragmentNavigator) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    /**
     * The progress indicator stays up until onCardsLoaded hides it.
     */
    private void startPaymentFlow() {
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).showProgress();
        }
        CardPaymentRequests.fetchCards(getContext(), this);
    }

    private void openStationsTab() {
        if (hostActivity != null) {
            ((FragmentNavigator) hostActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        }
    }
    // endregion

    @Override
    public void onTransactionResult(String transactionResult, Boolean isLocalError) {
        if (hostActivity != null && isAdded()) {
            String title = getResources().getString(StringIds.alertTitle);
            canRetry = true;
            if (!isLocalError) {
                int code;
                try {
                    JSONObject errorJson = new JSONObject(transactionResult);
                    code = errorJson.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed is treated as code -999 when the message is
                    // looked up.
                    code = -999;
                }
                if (code == 1017 || code == 117) {
                    title = getResources().getString(StringIds.paymentErrorTitle);
                    canRetry = false;
                }
                transactionResult = ErrorMessages.getErrorMessage(code, getContext());
            }
            if (hostActivity != null) {
                responseDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, title, transactionResult, hostActivity.getResources().getString(StringIds.ok), view -> onResponseDialogConfirm(view), null, null);
                responseDialog.show();
            }
        }
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
    }

    @Override
    public void showReceiptPrompt(final String message) {
        confirmDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, getResources().getString(StringIds.receiptUnavailableTitle), getResources().getString(StringIds.receiptUnavailableMessage), getResources().getString(StringIds.goToStations), view -> onStationsOnlyClicked(view), getResources().getString(StringIds.receiptHistory), view -> onReceiptHistoryClicked(view));
        confirmDialog.show();
    }
}
