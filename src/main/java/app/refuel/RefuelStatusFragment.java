/*
 * Shows the live progress of a fuel, wash or charging session and reacts to its outcome.
 * onCreateView reads the station, pump and ids from the arguments, decoding them from preferences
 * JSON when absent, styles the header for the pump kind, and starts a Timer that asks FillingApi
 * for the status of transactionGuid every pollIntervalMs, or raises a settings dialog when there
 * is no network. Replies come back through onStatusReceived, which turns the JSON status into text
 * and back-button state and stops polling on a receipt or on code 1023. The static flags paused,
 * hasPendingDialog and errorShown are shared by all instances and let onResume replay a receipt
 * fetch or no-station dialog that was held back during a pause. Charging sessions are stopped
 * through ChargingApi, whose stop callbacks hide the progress indicator and show either the
 * stations dialog or an error dialog.
 */
package app.refuel;

import app.api.ChargingApi;
import app.api.FillingApi;

import res.DrawableIds;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.FragmentNavigator;
import host.HostActivityCallbacks;
import host.RefuelHost;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import app.binding.DetailLayoutBinding;
import app.data.remote.ReceiptRepository;
import app.helpers.DialogFactory;
import app.helpers.PrefsUtils;
import app.model.ChargingPoint;
import app.model.FuelPump;
import app.model.GasStation;
import app.model.ReceiptDto;
import app.receipts.ReceiptFragment;
import app.receipts.ReceiptListFragment;
import app.receipts.ReceiptListener;
import app.stations.StationEventListener;
import app.stations.StationsTabsFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the status of a running refuel or charging session and
 * polls it periodically.
 */
public class RefuelStatusFragment extends Fragment implements RefuelStatusListener, ReceiptListener, StationEventListener {

    /**
     * Static, so shared by every instance: true between onPause/onStop and onStart/onResume. While
     * it is true, onStatusReceived holds back the receipt fetch and the no-station dialog.
     */
    private static boolean paused;
    /**
     * Set when a receipt arrives or code 1023 is received, so that onResume can replay the step
     * that was skipped during a pause; cleared by the other statuses and by a successful stop.
     */
    private static boolean hasPendingDialog;
    /**
     * Chooses what onResume replays when hasPendingDialog is set: false fetches the receipt, true
     * shows the no-station dialog. The no-station dialog's OK button sets it back to false through
     * setErrorShown.
     */
    private static boolean errorShown;
    /**
     * Read from an integer resource in onCreate, which runs before onCreateView calls
     * startPolling, and used as the Timer period.
     */
    private static int pollIntervalMs;
    /**
     * Captured once in onCreate; almost every UI call below checks it for null before use.
     */
    private FragmentActivity hostActivity;
    /**
     * These four fields are bound only in the charging branch of onCreateView and stay null for
     * fuel and wash pumps.
     */
    ImageView statusIcon;
    Button actionButton;

    FrameLayout backgroundLayout;
    TextView subtitleView;
    ImageView iconView;

    /**
     * Created lazily by startPolling, the timer task or the cancel button, and set to null in
     * onDestroyView.
     */
    private FillingApi statusPoller;
    /**
     * Built at the end of onCreateView and set to null in onDestroyView; onStatusReceived and
     * onResume call it to fetch the receipt.
     */
    private ReceiptRepository paymentHelper;
    /**
     * Rebuilt on every startPolling call; it is shown from the timer thread through
     * showSettingsDialogOnUiThread.
     */
    private AlertDialog settingsDialog;
    private AlertDialog noStationDialog;
    private AlertDialog cancelDialog;
    private AlertDialog timeoutDialog;
    private AlertDialog receiptHistoryDialog;
    private AlertDialog refuelErrorDialog;
    private AlertDialog stationsDialog;
    /**
     * A cancelled Timer cannot be scheduled again, so startPolling creates a new one each time.
     */
    private Timer pollTimer;

    /**
     * The status text last shown; onSaveInstanceState saves it and onActivityCreated restores it.
     */
    private String statusText = "";
    private ImageButton backButton;
    private TextView statusView = null;
    /**
     * Set by an error reply or by confirming the cancel dialog; once it is true, updateStatus
     * never enables the back button again.
     */
    private boolean alreadyNotified = false;
    private TextView titleView = null;

    private GasStation station = null;
    private FuelPump pump = null;
    /**
     * evseId and transactionGuid come from the arguments; transactionGuid is the id that every
     * poll asks about.
     */
    private String evseId = "";
    private String transactionGuid = "";
    private ChargingApi refuelController;
    /**
     * When this is set, the stop button uses controlEvseStop instead of authorizeRemoteStop.
     */
    private String directId = "";
    /**
     * Taken from the boolean argument "is_charging_point" (false when the arguments are missing);
     * it chooses the charging layout, texts and toolbar title.
     */
    private Boolean isChargingPoint = false;

    /**
     * These static accessors let the anonymous listeners and the timer task reach private state
     * through an explicit fragment reference.
     */
    static AlertDialog getNoStationDialog(RefuelStatusFragment fragment) {
        return fragment.noStationDialog;
    }

    static ChargingApi getRefuelController(RefuelStatusFragment fragment) {
        return fragment.refuelController;
    }

    static String getDirectId(RefuelStatusFragment fragment) {
        return fragment.directId;
    }

    static String getEvseId(RefuelStatusFragment fragment) {
        return fragment.evseId;
    }

    static FillingApi getStatusPoller(RefuelStatusFragment fragment) {
        return fragment.statusPoller;
    }

    static FragmentActivity getHostActivity(RefuelStatusFragment fragment) {
        return fragment.hostActivity;
    }

    static GasStation getStation(RefuelStatusFragment fragment) {
        return fragment.station;
    }

    static String getTransactionGuid(RefuelStatusFragment fragment) {
        return fragment.transactionGuid;
    }

    static void setStatusPoller(RefuelStatusFragment fragment, FillingApi value) {
        fragment.statusPoller = value;
    }

    static void setAlreadyNotified(RefuelStatusFragment fragment, boolean value) {
        fragment.alreadyNotified = value;
    }

    /**
     * Called from the Timer thread on each tick.
     */
    static boolean isNetworkConnectedFor(RefuelStatusFragment fragment) {
        return fragment.isNetworkAvailable();
    }

    static void dismissSettingsIfShown(RefuelStatusFragment fragment) {
        fragment.dismissSettingsDialog();
    }

    static void setBackButtonEnabledFor(RefuelStatusFragment fragment, boolean enabled) {
        fragment.setBackButtonEnabled(enabled);
    }

    /**
     * The timer thread cannot show dialogs itself, so this goes through runOnUiThread.
     */
    static void handleNoNetwork(RefuelStatusFragment fragment) {
        fragment.showSettingsDialogOnUiThread();
    }

    static void setErrorShown(boolean value) {
        errorShown = value;
    }

    /**
     * The start, EVSE-selection and point-list callbacks are left empty; this screen only acts on
     * the stop results.
     */
    @Override
    public void onAuthorizeStartSuccess(String guid) {
    }

    @Override
    public void onChargingPointsError(String guid) {
    }

    @Override
    public void onControlStartSuccess() {
    }

    /**
     * Runs after onCreateView, so statusView is already bound. It brings back the text saved by
     * onSaveInstanceState and derives the back-button state from it again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            statusText = savedInstanceState.getString("refuelling-status-text");
            statusView.setText(isChargingPoint ? getString(StringIds.statusCharging) : statusText);
            updateStatus(statusText);
        }
    }

    /**
     * Relies on buildCancelDialog having run at the end of onCreateView.
     */
    public void showCancelDialog() {
        cancelDialog.show();
    }

    @Override
    public void onAuthorizeStartError(String guid) {
    }

    /**
     * Caches the activity and the poll interval before onCreateView schedules the timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        hostActivity = getActivity();
        pollIntervalMs = getResources().getInteger(IntegerIds.statusPollInterval);
    }

    @Override
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> pumps) {
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without being attached to the container; the fragment manager attaches the
        // returned root.
        DetailLayoutBinding binding = DataBindingUtil.inflate(inflater, LayoutIds.fragmentRefuelStatus, container, false);
        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).configureToolbar(false, false);
        }
        this.statusView = binding.getRoot().findViewById(ViewIds.statusLabel);
        // The back button lives in the activity's toolbar, not in this layout, so it is looked up
        // on the activity.
        this.backButton = hostActivity.findViewById(ViewIds.toolbarBackButton);
        statusText = getResources().getString(StringIds.statusInitial);
        // The static flags outlive any single instance, so each new view starts them again from
        // false.
        hasPendingDialog = false;
        errorShown = false;

        titleView = binding.getRoot().findViewById(ViewIds.titleLabel);

        // Non-empty "directId" and "status" arguments replace the defaults; evseId and
        // transactionGuid take whatever the bundle holds, including null.
        Bundle bundle = getArguments();
        isChargingPoint = false;
        if (bundle != null) {
            station = (GasStation) bundle.getSerializable("selected_station");
            pump = (FuelPump) bundle.getSerializable("selected_pump");
            String statusFromBundle = bundle.getString("status");
            evseId = bundle.getString("evseId");
            transactionGuid = bundle.getString("transactionGuid");
            isChargingPoint = bundle.getBoolean("is_charging_point");

            if (bundle.getString("directId") != null && !bundle.getString("directId").equals("")) {
                directId = bundle.getString("directId");
            }

            if (statusFromBundle != null && !statusFromBundle.equals("")) {
                statusText = statusFromBundle;
            }
        }
        // When the arguments carry no station or pump, they are decoded with Gson from the JSON
        // saved in preferences under the same keys.
        if (station == null) {
            station = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_station"), GasStation.class);
        }

        if (pump == null) {
            pump = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_pump"), FuelPump.class);
        }

        // For charging, the ChargingApi is created once and the header, icon, texts and stop
        // button are switched to their charging variants.
        if(isChargingPoint){
            if (refuelController == null) {
                refuelController = new ChargingApi(this, hostActivity);
            }
            backgroundLayout = binding.getRoot().findViewById(ViewIds.headerBackground);
            iconView = binding.getRoot().findViewById(ViewIds.headerIcon);
            statusIcon = binding.getRoot().findViewById(ViewIds.statusIcon);
            subtitleView = binding.getRoot().findViewById(ViewIds.subtitleLabel);

            backgroundLayout.setBackground(ContextCompat.getDrawable(hostActivity, DrawableIds.chargingBackground));
            iconView.setImageResource(DrawableIds.chargingIcon);
            subtitleView.setVisibility(View.GONE);

            actionButton = binding.getRoot().findViewById(ViewIds.actionButton);

            statusIcon.setImageResource(DrawableIds.chargingStatusIcon);
            statusIcon.setImageTintList(null);

            statusView.setText(hostActivity.getResources().getString(StringIds.statusCharging));

            titleView.setText(hostActivity.getResources().getString(StringIds.chargingTitle));

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(getString(StringIds.stopCharging));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The progress indicator shown here is hidden in each of the four stop
                    // callbacks.
                    if (hostActivity != null) {
                        ((RefuelHost) hostActivity).showProgress();
                    }

                    // A directId that is not null, empty or the literal text "null" stops by EVSE
                    // id; otherwise the stop is authorised from the station guid, evseId and
                    // transactionGuid. The result arrives in onControlStop* or onAuthorizeStop*
                    // respectively.
                    if(directId != null && !directId.equals("null") && !directId.equals("")){
                        refuelController.controlEvseStop(directId);
                    }else{
                        refuelController.authorizeRemoteStop(station.getGuid(), evseId, transactionGuid);
                    }


                }
            });
        }


        // Wash pumps are matched by the exact ids "Wash" or "WashBox". The locals below shadow the
        // charging fields, so those fields stay untouched.
        if(pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox")){

            FrameLayout backgroundLayout = binding.getRoot().findViewById(ViewIds.headerBackground);
            ImageView iconView = binding.getRoot().findViewById(ViewIds.headerIcon);
            ImageView statusIcon = binding.getRoot().findViewById(ViewIds.statusIcon);
            ImageView arrowView = binding.getRoot().findViewById(ViewIds.arrowIcon);
            TextView titleView = binding.getRoot().findViewById(ViewIds.titleLabel);
            TextView subtitleView = binding.getRoot().findViewById(ViewIds.subtitleLabel);


            backgroundLayout.setBackground(ContextCompat.getDrawable(hostActivity, DrawableIds.washBackground));
            iconView.setImageResource(DrawableIds.washIcon);
            statusIcon.setVisibility(View.GONE);
            arrowView.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(StringIds.washTitle));
            subtitleView.setVisibility(View.GONE);

        }

        // Hands the station and pump to the data-binding layout as its item and count variables.
        binding.setItem(station);
        binding.setCount(pump);

        // A fresh fuel or wash screen shows statusText. When there is saved state, the charging
        // text appears here even for a pump, and onActivityCreated then replaces it with the
        // restored status.
        statusView.setText(savedInstanceState == null && !isChargingPoint ? statusText : hostActivity.getResources().getString(StringIds.statusCharging));
        // Sets the back-button state for the first status and closes the cancel and timeout
        // dialogs unless it is "started".
        updateStatus(statusText);

        // The first poll runs at once on the timer thread, because the delay is zero.
        startPolling(transactionGuid);

        paymentHelper = new ReceiptRepository();
        buildCancelDialog();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poll timer runs on its own thread and would go on asking, and showing its dialogs,
        // after the screen is gone.
        stopPolling();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The poll stops with the view (onCreateView starts it again), so its replies no longer
        // reach the dropped views and paymentHelper.
        stopPolling();
        // Dropped together with the view; startPolling or the next timer tick creates a new poller
        // if needed.
        statusPoller = null;
        paymentHelper = null;
    }

    /**
     * Reports false when there is no activity or no connectivity service. A network that is still
     * connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        if (hostActivity == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Expects JSON with "Status" and "Code". For example, {"Status":"STARTED","Code":0} maps to 2,
     * shows the started text and, through updateStatus, enables the back button. A missing key or
     * bad JSON only prints the exception and polling continues; codes other than 0 and 1023 only
     * update the back button.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onStatusReceived(String status) {
        try {
            JSONObject json = new JSONObject(status);
            String statusValue = json.get("Status").toString() ;
            int codeValue = json.getInt("Code");

            // Receives the raw status, so the "started" check in updateStatus sees "STARTED" in
            // lowercase before any text changes.
            updateStatus(statusValue);

            if (codeValue == 0) {
                // Maps the server names to internal cases; an unknown name gives -1, which leaves
                // the shown text unchanged.
                int statusCode = -1;
                switch (statusValue) {
                    case "TRIGGER_PULLED":
                        statusCode = 1;
                        break;
                    case "COMPLETED":
                        statusCode = 3;
                        break;
                    case "STARTED":
                        statusCode = 2;
                        break;
                    case "RECEIPT_RECEIVED":
                        statusCode = 0;
                        break;
                    default:
                        statusCode = -1;
                        break;
                }
                switch (statusCode) {
                    // Polling stops first, so no later status can overwrite the receipt text. The
                    // flags are set so that a fetch skipped while paused runs in onResume;
                    // hasPendingDialog stays true afterwards, so each later onResume fetches
                    // again.
                    case 0:
                        /* Receipt received, fetch receipt detail */
                        stopPolling();

                        statusText = getResources().getString(StringIds.statusReceiptReceived);
                        statusView.setText(statusText);
                        hasPendingDialog = true;
                        errorShown = false;

                        if(!paused) {
                            paymentHelper.fetchReceiptDetail(hostActivity, this);
                        }

                        break;
                    case 1:
                        // Uses contains("Wash"), which matches more ids than the exact
                        // "Wash"/"WashBox" test in onCreateView; "WashBox" matches both.
                        if(pump.getPumpIdentifier().contains("Wash")){
                            statusText = getResources().getString(StringIds.washStatusTriggerPulled);
                        }else{
                            statusText = getResources().getString(StringIds.statusTriggerPulled);
                        }

                        statusView.setText(statusText);
                        hasPendingDialog = false;
                        errorShown = false;

                        break;
                    case 2:
                        if(pump.getPumpIdentifier().contains("Wash")){
                            statusText = getResources().getString(StringIds.washStatusStarted);
                        }else{
                            statusText = getResources().getString(StringIds.statusStarted);
                        }

                        statusView.setText(statusText);
                        hasPendingDialog = false;
                        errorShown = false;

                        break;
                    case 3:
                        // Refuel complete
                        statusText = getResources().getString(StringIds.statusCompleted);
                        statusView.setText(statusText);
                        hasPendingDialog = false;
                        errorShown = false;

                        break;
                    default:
                        break;
                }
            } else if (codeValue == 1023) {
                stopPolling();
                hasPendingDialog = true;
                errorShown = true;

                if(!paused) {
                    showNoStationDialog();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the back button, makes sure a poller exists, rebuilds the settings dialog, then
     * replaces any running timer with a new one. Each tick either closes the settings dialog and
     * polls guid, or shows the settings dialog when the network is down.
     */
    public void startPolling(final String guid){
        setBackButtonEnabled(true);

        if(statusPoller == null){
            statusPoller = new FillingApi(this, getContext());
        }

        // Opens the system settings screen from the dialog's first button.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        if(hostActivity != null){
            settingsDialog = DialogFactory.createDialogWithTwoButtons(
                    hostActivity,
                    getResources().getString(StringIds.noNetworkTitle),
                    getResources().getString(StringIds.noNetworkMessage),
                    hostActivity.getResources().getString(StringIds.openSettings),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settingsDialog.dismiss();
                            hostActivity.startActivity(intent);
                        }
                    },
                    getResources().getString(StringIds.settingsDialogCancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settingsDialog.dismiss();

                        }
                    }
            );
        }

        TimerTask pollTask = new TimerTask() {
            @Override
            public void run() {
                if(hostActivity != null) {
                    if (isNetworkConnectedFor(RefuelStatusFragment.this)) {
                        dismissSettingsIfShown(RefuelStatusFragment.this);

                        // Read once, since onDestroyView may clear the field meanwhile.
                        FillingApi poller = statusPoller;
                        if (poller == null) {
                            poller = new FillingApi(RefuelStatusFragment.this, getContext());
                            setStatusPoller(RefuelStatusFragment.this, poller);
                        }
                        poller.fetchFillingStatus(guid);
                    } else {
                        handleNoNetwork(RefuelStatusFragment.this);
                    }
                }
            }
        };
        // Cancelling first keeps at most one timer per fragment; a task already running when
        // cancel is called still finishes.
        stopPolling();

        pollTimer = new Timer();
        // Fixed-delay schedule: with pollIntervalMs of 5000, the first poll runs at once and each
        // later one about 5 s after the previous run.
        pollTimer.schedule(pollTask, 0, pollIntervalMs);
    }

    /**
     * Both checks report whether the fragment is currently added to its activity.
     */
    @Override
    public boolean isAttached() {
        return isAdded();
    }

    @Override
    public boolean canUpdateUi() {
        return isAdded();
    }

    /**
     * Timer.cancel has no further effect when called again, so repeated stops are harmless. The
     * reference is kept and replaced by startPolling.
     */
    @Override
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    /**
     * Marks the session as notified, so updateStatus keeps the back button disabled. Because the
     * next status reply calls updateStatus, which then runs dismissDialogs, a later reply closes
     * this timeout dialog.
     */
    @Override
    public void onErrorReceived(String error) {
        alreadyNotified = true;
        showTimeoutDialog(error);
        timeoutDialog.show();
    }

    @Override
    public void onControlStartError(String successMessage) {
    }

    /**
     * Copies the receipt's guid, status, dates and body into the arguments, with comesFromRefuel
     * true, and lets the host activity show the receipt screen.
     */
    @Override
    public void openReceiptFragment(ReceiptDto receiptDto) {

        Bundle bundle = new Bundle();
        bundle.putString("transactionGuid", receiptDto.getGuid());
        bundle.putString("transactionFlag", receiptDto.getStatus());
        bundle.putString("receiptStartDate", receiptDto.getStartDateTime());
        bundle.putString("receiptEndDate", receiptDto.getEndDateTime());
        bundle.putString("receipt", receiptDto.getReceipt());
        bundle.putBoolean("comesFromRefuel", true);

        Fragment mFragment = new ReceiptFragment();
        mFragment.setArguments(bundle);

        if(hostActivity != null) {
            ((FragmentNavigator) hostActivity).showFragment(
                    mFragment,
                    "RECEIPT_FRAGMENT"
            );
        }
    }

    /**
     * Hides the progress indicator and shows an error dialog with a single OK button; polling is
     * left running.
     */
    @Override
    public void onAuthorizeStopError(String errorMessage) {
        if(hostActivity != null){
            ((RefuelHost)hostActivity).hideProgress();
        }

        if (hostActivity != null) {
            refuelErrorDialog = DialogFactory.createDialogWithTwoButtons(
                    hostActivity,
                    getString(StringIds.refuelErrorTitle),
                    getString(StringIds.refuelErrorMessage),
                    hostActivity.getResources().getString(StringIds.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refuelErrorDialog.dismiss();
                        }
                    },
                    null,
                    null
            );

            refuelErrorDialog.show();
        }
    }

    /**
     * Closes the settings, cancel and timeout dialogs before marking the screen as paused. The
     * stations and no-station dialogs are not closed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissSettingsDialog();
        dismissDialogs();
        paused = true;
    }

    /**
     * Shows the current text again and replays a deferred receipt fetch or no-station dialog. The
     * settings dialog is closed if the network has come back.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        statusView.setText(isChargingPoint ? getString(StringIds.statusCharging) : statusText);
        updateStatus(statusText);

        if(hasPendingDialog){
            if(!errorShown) {
                paymentHelper.fetchReceiptDetail(hostActivity, this);
            }else {
                showNoStationDialog();
            }
        }

        if(isNetworkAvailable()){
            dismissSettingsDialog();
        }
    }

    /**
     * Saves only the status text; station, pump and ids are rebuilt from the arguments or
     * preferences.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("refuelling-status-text", statusText);
    }

    /**
     * paused is cleared before super.onStart. The toolbar title checks wash first, then charging,
     * then refuel.
     */
    @Override
    public void onStart() {
        paused = false;
        super.onStart();
        if (hostActivity != null) {
            ((HostActivityCallbacks)hostActivity).setToolbarVisibility(View.VISIBLE);

            ((HostActivityCallbacks) hostActivity).setToolbarTitle(
                    getString(pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox") ? StringIds.washToolbarTitle :
                            (isChargingPoint ? StringIds.chargingToolbarTitle : StringIds.refuelToolbarTitle))
            );
        }
    }

    /**
     * Leaves the back button enabled while the screen is stopped, and marks it paused so that
     * replies hold back their dialogs.
     */
    @Override
    public void onStop() {
        super.onStop();
        setBackButtonEnabled(true);
        paused = true;
    }

    @Override
    public void onSelectEvseSuccess(String guid) {
    }

    @Override
    public void onSelectEvseError(String guid) {
    }

    /**
     * mode is not used. The two buttons open the stations tabs or the receipt history.
     */
    @Override
    public void showReceiptPrompt(String mode) {
        receiptHistoryDialog = DialogFactory.createDialogWithTwoButtons(
                hostActivity,
                getResources().getString(StringIds.receiptPromptTitle),
                getResources().getString(StringIds.receiptPromptMessage),
                getResources().getString(StringIds.receiptPromptStations),
                v -> openStationsTab(v),
                getResources().getString(StringIds.receiptPromptHistory),
                v -> openReceiptHistory(v)
        );
        receiptHistoryDialog.show();
    }

    /**
     * A confirmed remote stop ends polling and clears the replay flags, because the stations
     * dialog shown below takes over.
     */
    @Override
    public void onAuthorizeStopSuccess() {

        if(hostActivity != null){
            ((RefuelHost)hostActivity).hideProgress();
        }

        stopPolling();

        // The stations dialog is shown now and stays over a pause, so onResume replays nothing.
        hasPendingDialog = false;
        errorShown = false;

        if(hostActivity != null) {
            // OK dismisses the dialog and replaces this screen with the stations tabs.
            stationsDialog = DialogFactory.createDialogWithTwoButtons(
                    hostActivity,
                    hostActivity.getResources().getString(StringIds.stationsDialogTitle),
                    hostActivity.getResources().getString(StringIds.stationsDialogMessage),
                    hostActivity.getResources().getString(StringIds.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stationsDialog.dismiss();
                            ((FragmentNavigator) hostActivity).showFragment(
                                    new StationsTabsFragment(),
                                    "STATIONS_VIEW_TABS_FRAGMENT"
                            );
                        }
                    },
                    null,
                    null
            );


            stationsDialog.show();
        }
    }

    /**
     * Same steps as onAuthorizeStopSuccess, for a stop made through controlEvseStop.
     */
    @Override
    public void onControlStopSuccess() {

        if(hostActivity != null){
            ((RefuelHost)hostActivity).hideProgress();
        }

        stopPolling();

        // The stations dialog is shown now and stays over a pause, so onResume replays nothing.
        hasPendingDialog = false;
        errorShown = false;

        if(hostActivity != null) {
            stationsDialog = DialogFactory.createDialogWithTwoButtons(
                    hostActivity,
                    hostActivity.getResources().getString(StringIds.stationsDialogTitle),
                    hostActivity.getResources().getString(StringIds.stationsDialogMessage),
                    hostActivity.getResources().getString(StringIds.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stationsDialog.dismiss();
                            ((FragmentNavigator) hostActivity).showFragment(
                                    new StationsTabsFragment(),
                                    "STATIONS_VIEW_TABS_FRAGMENT"
                            );
                        }
                    },
                    null,
                    null
            );


            stationsDialog.show();
        }
    }

    /**
     * Same handling as onAuthorizeStopError; mode is not used.
     */
    @Override
    public void onControlStopError(String mode) {
        if(hostActivity != null){
            ((RefuelHost)hostActivity).hideProgress();
        }

        if (hostActivity != null) {
            refuelErrorDialog = DialogFactory.createDialogWithTwoButtons(
                    hostActivity,
                    getString(StringIds.refuelErrorTitle),
                    getString(StringIds.refuelErrorMessage),
                    hostActivity.getResources().getString(StringIds.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refuelErrorDialog.dismiss();
                        }
                    },
                    null,
                    null
            );

            refuelErrorDialog.show();
        }

    }

    /**
     * Dismisses only while the activity is alive and the dialog is actually showing.
     */
    private void dismissSettingsDialog() {
        if (hostActivity != null && !hostActivity.isDestroyed() && settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

    /**
     * Returns early when the fragment is not added. Otherwise it builds a single-button dialog
     * whose OK clears errorShown and moves to the stations tabs.
     */
    private void showNoStationDialog() {

        if(hostActivity == null || !isAdded()) {
            return;
        }

        String stationTitle = getResources().getString(StringIds.noStationTitle);
        String stationDesc = getResources().getString(StringIds.noStationMessage);
        if (hostActivity != null) {
            noStationDialog = DialogFactory.createDialogWithTwoButtons(
                    hostActivity,
                    stationTitle,
                    stationDesc,
                    hostActivity.getResources().getString(StringIds.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noStationDialog.dismiss();
                            setErrorShown(false);
                            ((FragmentNavigator) hostActivity).showFragment(
                                    new StationsTabsFragment(),
                                    "STATIONS_VIEW_TABS_FRAGMENT"
                            );
                        }
                    },
                    null,
                    null
            );
            noStationDialog.show();
        }

    }

    /**
     * The view argument is ignored; it only fits the click-listener signature used in
     * showReceiptPrompt.
     */
    private void openStationsTab(View view) {
        ((FragmentNavigator) hostActivity).showFragment(
                new StationsTabsFragment(),
                "STATIONS_VIEW_TABS_FRAGMENT"
        );
    }

    private void openReceiptHistory(View view) {
        ((FragmentNavigator) hostActivity).showFragment(
                new ReceiptListFragment(),
                "RECEIPT_HISTORY_FRAGMENT"
        );
    }

    /**
     * Enabling restores the toolbar button and returns early, so it does not remove a key listener
     * installed by an earlier call that disabled it.
     */
    private void setBackButtonEnabled(boolean enabled) {
        if (enabled && backButton != null) {
            backButton.setEnabled(true);
            backButton.setAlpha(1.0f);
            return;
        }

        if (!enabled && backButton != null) {
            backButton.setEnabled(false);
            backButton.setAlpha(0.5f);
        }

        // Swallow the hardware back key while the button is disabled
        if (!enabled && getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) ->
                    event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK);
        }
    }

    /**
     * The button is enabled only when the status equals "started" in any case, or the localised
     * started text, and no error or cancel has been seen. For example, "STARTED" enables it, while
     * "TRIGGER_PULLED" disables it and closes the cancel and timeout dialogs.
     */
    private void updateStatus(String status) {
        boolean isCapturingPump = status.toLowerCase().equals("started") || status.equals(getResources().getString(StringIds.statusStarted));
        if (isCapturingPump && !alreadyNotified) {
            setBackButtonEnabled(true);

        } else {
            setBackButtonEnabled(false);
            dismissDialogs();
        }
    }

    /**
     * Builds the cancel dialog; confirming it blocks the back button and aborts
     * the running transaction.
     */
    private void buildCancelDialog() {
        // Confirming disables the back button, marks the session as notified and aborts through
        // the poller, creating one first because onDestroyView may have cleared it.
        cancelDialog = DialogFactory.createDialogWithTwoButtons(
                hostActivity,
                getResources().getString(StringIds.cancelRefuelTitle),
                getResources().getString(StringIds.cancelRefuelMessage),
                getResources().getString(StringIds.cancelRefuelConfirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setBackButtonEnabledFor(RefuelStatusFragment.this, false);
                        setAlreadyNotified(RefuelStatusFragment.this,true);
                        getCancelDialog(RefuelStatusFragment.this).dismiss();
                        if (getStatusPoller(RefuelStatusFragment.this) == null) {
                            setStatusPoller(RefuelStatusFragment.this,new FillingApi(RefuelStatusFragment.this, getContext()));
                        }
                        getStatusPoller(RefuelStatusFragment.this).abortTransaction();
                    }
                },
                getResources().getString(StringIds.cancelRefuelDismiss),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCancelDialog(RefuelStatusFragment.this).dismiss();
                    }
                }
        );
    }

    /**
     * Displays the modal shown when no network connectivity is available. It
     * allows the driver to open the system settings.
     */
    private void showSettingsDialogOnUiThread() {
        if (hostActivity == null) {
            return;
        }
        // This is reached from the Timer thread, so the dialog work is posted to the UI thread.
        // There it shows the settings dialog if it exists and is hidden, and closes the cancel and
        // timeout dialogs.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSettingsDialog(RefuelStatusFragment.this) != null && !getSettingsDialog(RefuelStatusFragment.this).isShowing()) {
                    getSettingsDialog(RefuelStatusFragment.this).show();
                }

                dismissDialogs();
            }
        });
    }

    /**
     * Only builds the dialog; the caller shows it. A null message falls back to the default
     * timeout text.
     */
    private void showTimeoutDialog(String message) {

        String dialogMessage;
        if (message != null) {
            dialogMessage = message;
        } else {
            dialogMessage = getResources().getString(StringIds.timeoutDefaultMessage);
        }

        timeoutDialog = DialogFactory.createDialogWithTwoButtons(
                hostActivity,
                getResources().getString(StringIds.timeoutTitle),
                dialogMessage,
                getResources().getString(StringIds.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getTimeoutDialog(RefuelStatusFragment.this).dismiss();
                    }
                },
                null,
                null
        );
    }

    /**
     * Static dialog accessors used by the anonymous click listeners.
     */
    static AlertDialog getCancelDialog(RefuelStatusFragment fragment) {
        return fragment.cancelDialog;
    }

    static AlertDialog getTimeoutDialog(RefuelStatusFragment fragment) {
        return fragment.timeoutDialog;
    }

    static AlertDialog getRefuelErrorDialog(RefuelStatusFragment fragment) {
        return fragment.refuelErrorDialog;
    }

    static AlertDialog getSettingsDialog(RefuelStatusFragment fragment) {
        return fragment.settingsDialog;
    }

    static AlertDialog getStationsDialog(RefuelStatusFragment fragment) {
        return fragment.stationsDialog;
    }

    /**
     * Only the cancel and timeout dialogs are closed, and only while the activity is not
     * destroyed.
     */
    public void dismissDialogs() {
        if(hostActivity != null && !hostActivity.isDestroyed()){
            if (cancelDialog != null && cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }

            if (timeoutDialog != null && timeoutDialog.isShowing()) {
                timeoutDialog.dismiss();
            }
        }
    }
}
