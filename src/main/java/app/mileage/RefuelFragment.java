/*
 * Runs the mileage entry step of a refuel: it reads an odometer number, sends it for authorization
 * and moves on to the PIN code screen, the refuel status screen, a receipt or an error dialog. The
 * submit handler picks AuthorizeApi or MileageCardAuthorizer from the stored "ignore_pin_flag",
 * and the interface methods implemented here receive the outcomes. For indoor stations a Timer
 * polls IndoorApi with the transaction match code until a receipt arrives or a non-zero code stops
 * it. Lifecycle callbacks keep isOnBackground current; a navigation step that arrives in the
 * background is parked in shouldOpenPinCodeFragmentOnResume and replayed from onResume.
 */
package app.mileage;

import com.zenvoto.mobile_terminal.R;
import app.api.AuthorizeApi;
import app.api.FillingApi;
import app.api.IndoorApi;
import app.api.MileageCardAuthorizer;

import host.FragmentNavigator;
import host.HostActivityCallbacks;
import host.RefuelHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import app.data.remote.ReceiptRepository;
import app.helpers.DialogFactory;
import app.helpers.ErrorMessages;
import app.helpers.NetworkUtils;
import app.helpers.PrefsUtils;
import app.helpers.ViewUtils;
import app.model.FuelPump;
import app.model.GasStation;
import app.model.Logo;
import app.model.ReceiptDto;
import app.pincode.RefuelEvents;
import app.qrcode.PaymentStatusView;
import app.receipts.ReceiptFragment;
import app.receipts.ReceiptListFragment;
import app.receipts.ReceiptListener;
import app.refuel.RefuelStatusFragment;
import app.stations.StationsTabsFragment;

import app.scanner.ImageScanner;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads selected_station, selected_pump, environment_in_use, transaction_match_code,
 * waiting_for_receipt, product_guid and vehicle_product from its arguments. Station and pump fall
 * back to JSON stored in preferences under the same keys when the arguments lack them.
 */
public class RefuelFragment extends Fragment implements RefuelView, PaymentStatusView, RefuelEvents, ReceiptListener {

    /**
     * Null until onCreateView, and used by submit, result display and the lifecycle callbacks.
     */
    private EditText edtMileage = null;
    /**
     * Built in onCreate and rebuilt lazily in onSubmitClick, because onDestroyView sets it to
     * null.
     */
    private MileageCardAuthorizer mileageSubmitter;
    /**
     * Created on the first submit that takes the ignoreMileagePin path.
     */
    private AuthorizeApi transactionSubmitter;
    /**
     * Created lazily in onConfirmClick with a null first argument, and cleared in onDestroyView.
     */
    private FillingApi sessionEnder;
    /**
     * Cached arguments, read again later by onSubmitClick, openRefuelingFragment and openPinCode.
     */
    private Bundle args = null;
    private ImageScanner imageScanner;
    private Activity mActivity;
    private AlertDialog errorDialog;
    /**
     * True from onPause or onStop until onStart or onResume; navigation that arrives while it is
     * true is deferred or skipped.
     */
    private boolean isOnBackground = false;
    /**
     * Marks a step that arrived in the background. onResume replays it by resubmitting the
     * mileage, and onStart keeps the field text while it is set.
     */
    private boolean shouldOpenPinCodeFragmentOnResume = false;
    /**
     * While false, onResume focuses the mileage field whenever no deferred step is pending.
     */
    private boolean hasFocusBeenRequested = false;

    private AlertDialog receiptDialog;

    /**
     * Decides whether OK on the result dialog leaves for the stations screen. onTransactionResult
     * sets it false only for codes 1017 and 117.
     */
    private boolean shouldShowResultsFragment;
    private AlertDialog resultDialog;
    private AlertDialog settingsDialog;
    /**
     * Drives the indoor receipt poll; each start replaces it and stopPolling cancels it.
     */
    private Timer timer;

    /**
     * Created in onCreateView for indoor stations, or lazily on the timer thread.
     */
    private IndoorApi statusPoller;

    /**
     * Taken from the arguments and sent with each indoor status request.
     */
    private String transactionMatchCode;

    private AlertDialog confirmDialog;

    /**
     * True only when environment_in_use is exactly "indoor"; it makes a started transaction poll
     * for a receipt instead of opening the refuel status screen.
     */
    private boolean isIndoor = false;
    /**
     * Product guid from the vehicle_product Logo; it stays empty when the argument or its value is
     * missing.
     */
    private String vehicleProductGuid = "";
    /**
     * Read from preferences in onCreateView. It routes submit to AuthorizeApi instead of the
     * mileage card, and makes onSubmitDelayed resume the stored transaction instead of opening the
     * PIN code screen.
     */
    private boolean ignoreMileagePin = false;
    private String productGuid = "";

    /**
     * Called from onCreateView when a receipt is awaited and from onTransactionGuidFetched for
     * indoor stations. It builds the offline settings dialog first, so each poll tick can show or
     * hide it. The first poll runs at once, then again after each indoor_poll_timer period. A tick
     * without network shows the dialog; a tick with network hides it and requests the status,
     * whose reply reaches onStatusReceived.
     */
    private void startTimerForReceipt() {
        if (mActivity != null) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);

            settingsDialog = DialogFactory.createDialogWithTwoButtons(mActivity,
                    getResources().getString(R.string.indoor_warning),
                    getResources().getString(R.string.indoor_warning_info),
                    mActivity.getResources().getString(R.string.btn_settings),
                    view -> openSettingsFromDialog(intent, view),
                    getResources().getString(R.string.txtDismiss),
                    this::onSettingsDismissClick
            );

            // Runs on the Timer's own thread, which is why showing the dialog goes through
            // runOnUiThread.
            final TimerTask pinStatusPoller = new TimerTask() {
                @Override
                public void run() {
                    // Poll only while the activity is available
                    if (mActivity != null) {
                        // Get the indoor status of the transaction
                        if(NetworkUtils.isNetworkConnected(mActivity)) {
                            hideSettingsDialogIfShown();
                            if (statusPoller == null) {
                                statusPoller = new IndoorApi(RefuelFragment.this, requireContext());
                            }
                            statusPoller.fetchIndoorStatus(transactionMatchCode);
                        } else {
                            showSettingsDialogOnUiThread();
                        }
                    }
                }
            };

            // Stop any active timer and create a new timer for polling
            stopPolling();
            timer = new Timer();
            timer.schedule(pinStatusPoller, 0,
                    getResources().getInteger(R.integer.indoor_poll_timer));
        }
    }

    /**
     * Indoor transactions wait for a receipt by polling. Outdoor ones open the refuel status
     * screen, or in the background only set the flag; onResume then resubmits after 500 ms, and
     * with ignoreMileagePin onSubmitDelayed brings the stored guid back here in the foreground.
     */
    private void onTransactionGuidFetched(String transactionGuid) {
        if (isIndoor) {
            startTimerForReceipt();
        } else {
            if (!isOnBackground) {
                openRefuelingFragment(transactionGuid);
            } else {
                shouldOpenPinCodeFragmentOnResume = true;
            }
        }
    }

    /**
     * Built once in onCreateView so showConfirmDialog can show it later. Yes aborts the filling
     * session and goes to stations; No only dismisses it.
     */
    private void createConfirmDialog() {
        confirmDialog =
        DialogFactory.createDialogWithTwoButtons(mActivity,
                getResources().getString(R.string.information),
                getResources().getString(R.string.waiting_for_pump_unlock),
                getResources().getString(R.string.yes),
                this::onConfirmClick,
                getResources().getString(R.string.no),
                this::onConfirmCancelClick
        );
    }

    private void hideSettingsDialog() {
        // Returns early when the activity is absent or destroyed, since the dialog belongs to that
        // activity.
        if (mActivity == null || mActivity.isDestroyed()) {return;}
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

    private void hideSettingsDialogIfShown() {
        if (mActivity == null || mActivity.isDestroyed()) {return;}
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

    /**
     * Passes this fragment as the ReceiptListener that receives the fetched receipt detail.
     */
    private void openReceiptsFragment() {
        ReceiptRepository receiptRepository = new ReceiptRepository();
        receiptRepository.fetchReceiptDetail(mActivity, this);
    }

    /**
     * A local error is shown as given. Otherwise the text is parsed as JSON and its numeric Code
     * picks the message; for example {"Code":5} shows ErrorMessages' text for 5. The field is
     * cleared in both cases, and OK leads to the stations screen.
     */
    @Override
    public void showResult(String result, boolean isLocalError) {
        edtMileage.setText("");
        if (mActivity != null && isAdded()) {
            // Stays the code passed on when the text does not parse or has no integer Code.
            int altMsg = -999;
            String error;
            String title = getResources().getString(R.string.error);
            // Here isLocalError == false means the result is a JSON object carrying a numeric
            // "Code", not display text.
            if (!isLocalError) {
                //This was triggered because the result contains a JSON Object as string
                try {
                    JSONObject obj = new JSONObject(result);
                    altMsg = obj.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                error = ErrorMessages.getErrorMessage(altMsg, requireContext());

            } else {
                //The result has the correct message
                error = result;
            }

            if (mActivity != null) {
                errorDialog =
                DialogFactory.createDialogWithTwoButtons(mActivity,
                        title,
                        error,
                        mActivity.getResources().getString(R.string.ok_btn),
                        this::onErrorOkClick,
                        null,
                        null
                );
                errorDialog.show();
            }
        }

        // Outside the isAdded check, so the progress indicator is hidden even when no dialog is
        // shown.
        if(mActivity != null)
            ((RefuelHost) mActivity).hideProgress();
    }

    /**
     * Resetting to true afterwards makes the next result navigate by default, unless it is again
     * code 1017 or 117.
     */
    private void onResultDialogDismissComplete(View view) {
        resultDialog.dismiss();
        if (shouldShowResultsFragment) {
            // Go back to the stations view
            navigateToStations();
        }
        shouldShowResultsFragment = true;
    }

    /**
     * Dismisses the dialog before handing over to the system Settings screen.
     */
    private void openSettingsFromDialog(Intent intent, View v) {
        settingsDialog.dismiss();
        mActivity.startActivity(intent);
    }

    private void onSettingsDismissClick(View v) {
        settingsDialog.dismiss();
    }

    /**
     * Yes in the confirm dialog: aborts the current filling session, then returns to stations.
     */
    private void onConfirmClick(View v) {
        confirmDialog.dismiss();
        if (sessionEnder == null)
            sessionEnder = new FillingApi(null, this.requireContext());
        sessionEnder.abortTransaction();
        navigateToStations();
    }

    private void onConfirmCancelClick(View v) {
        confirmDialog.dismiss();
    }

    private void onErrorOkClick(View view) {
        errorDialog.dismiss();
        navigateToStations();
    }
    /**
     * Shown by showErrorDialog when indoor polling fails; its OK returns to stations.
     */
    private AlertDialog failureDialog;
    private void onFailureOkClick(View view) {
        failureDialog.dismiss();
        ((FragmentNavigator) mActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    private void navigateToStations(){
        if (mActivity != null)
            ((FragmentNavigator) mActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");

    }

    /**
     * Puts the caret after the inserted text so the user can go on typing.
     */
    private void imageResult(String result) {
        edtMileage.setText(result);
        edtMileage.setSelection(edtMileage.getText().length());
    }

    /**
     * Parses before showing progress, so invalid input sends nothing and leaves no spinner. Wash,
     * WashBox and H2 pumps authorize with the argument product guid; other pumps use the vehicle
     * product guid. Without ignoreMileagePin only the mileage goes to the card authorizer.
     */
    private void onSubmitClick(View view) {
        if (edtMileage != null) {
            String mileageInput = edtMileage.getText().toString();
            int mileage;
            try {
                // "12345" gives 12345; empty text, "12a" or a value beyond int range such as
                // "99999999999" throws and is dropped by the catch.
                mileage = Integer.parseInt(mileageInput);
                if (mActivity != null) {
                    ((RefuelHost) mActivity).showProgress();
                    ViewUtils.hideKeyboard(mActivity);
                }

                FuelPump pump = null;
                if (args != null)
                    pump = (FuelPump) args.getSerializable("selected_pump");

                if(ignoreMileagePin) {
                    if(transactionSubmitter == null)
                        transactionSubmitter = new AuthorizeApi(this, this.requireContext());

                    // Exact, case-sensitive comparisons of the pump identifier.
                    if(pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox") || pump.getPumpIdentifier().equals("H2")) {
                        // if pump is for wash or h2, send the product guid.
                        transactionSubmitter.authorize("", mileage, isIndoor, productGuid);
                    } else {
                        transactionSubmitter.authorize("", mileage, isIndoor, vehicleProductGuid);
                    }
                } else {
                    // Rebuilt here because onDestroyView sets it to null.
                    if(mileageSubmitter == null)
                        mileageSubmitter = new MileageCardAuthorizer(this, this.requireContext());

                    mileageSubmitter.authorizeMileageCard( mileage);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Focus the mileage input and show the keyboard
    private void focusEditText() {
        edtMileage.requestFocus();
        if (mActivity != null ) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null ) {
                imm.showSoftInput(edtMileage, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * First button of the receipt prompt.
     */
    private void onStationsClick(View view) {
        ((FragmentNavigator)mActivity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    /**
     * Second button of the receipt prompt.
     */
    private void onReceiptHistoryClick(View view) {
        ((FragmentNavigator)mActivity).showFragment(new ReceiptListFragment(), "RECEIPT_HISTORY_FRAGMENT");
    }

    /**
     * The isShowing check stops every offline poll tick from calling show again.
     */
    private void showSettingsDialogIfHidden() {
        if (settingsDialog != null && !settingsDialog.isShowing()) {
            settingsDialog.show();
        }
    }

    /**
     * Called from the timer thread, so the dialog is shown on the UI thread.
     */
    private void showSettingsDialogOnUiThread() {
        if (mActivity != null) {
            mActivity.runOnUiThread(this::showSettingsDialogIfHidden);
        }
    }

    /**
     * Opens RefuelStatusFragment with the station, the pump and the transaction guid. The fragment
     * is added to the back stack, so Back returns here, and onStart then clears the field.
     */
    private void openRefuelingFragment(String transactionGuid) {
        // Hide settings dialog in case it is showing.
        hideSettingsDialog();
        // Get extras for RefuelingFragment
        GasStation station = null;
        FuelPump pump = null;
        if (args != null) {
            station = (GasStation)args.getSerializable("selected_station");
            pump = (FuelPump)args.getSerializable("selected_pump");
        }

        // If needed, retrieve data from preferences
        if (station == null) {
            final String stationString = PrefsUtils.getStringPref(requireContext(), "selected_station");
            Gson gson = new Gson();
            station = gson.fromJson(stationString, GasStation.class);
        }
        if (pump == null) {
            final String pumpString = PrefsUtils.getStringPref(requireContext(), "selected_pump");
            Gson gson = new Gson();
            pump = gson.fromJson(pumpString, FuelPump.class);
        }

        // Hide progress bar if needed.
        if(mActivity != null)
            ((RefuelHost) mActivity).hideProgress();

        // Create and send fragment data to RefuelingFragment
        Bundle refuelingBundle = new Bundle();
        refuelingBundle.putSerializable("selected_station", station);
        refuelingBundle.putSerializable("selected_pump", pump);
        refuelingBundle.putString("transactionGuid", transactionGuid);
        RefuelStatusFragment refuelingFragment = new RefuelStatusFragment();
        refuelingFragment.setArguments(refuelingBundle);

        // Unlike the other navigation, which goes through FragmentNavigator, this replaces
        // R.id.container directly with custom animations.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.container, refuelingFragment, "REFUELLING_FRAGMENT")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Runs 500 ms after onResume replays a deferred step. With ignoreMileagePin it reuses the guid
     * saved under m_transaction_guid and passes alreadyStarted false so it is not saved again;
     * otherwise it opens the PIN code screen with the mileage.
     */
    private void onSubmitDelayed(int mileageNumber){
        if(ignoreMileagePin) {
            onTransactionStarted(PrefsUtils.getStringPref(
                    requireContext(), "m_transaction_guid"), false);
        } else {
            openPinCode(mileageNumber);
        }
    }

    /**
     * Callback from the image scanner: hides the progress shown in onActivityResult, then fills
     * the field with the scanned text.
     */
    private void setResultImage(String result) {

        if(mActivity != null)
            ((RefuelHost) mActivity).hideProgress();

        imageResult(result);
    }

    /**
     * Relies on createConfirmDialog having run in onCreateView.
     */
    public void showConfirmDialog() {
        confirmDialog.show();
    }

    /**
     * With RESULT_OK the image arrives as bytes in the "Bitmap" extra; it is decoded and scanned,
     * and the recognised text lands in the mileage field. Result code 204 shows a toast, and other
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if(mActivity != null) {
                ((RefuelHost) mActivity).showProgress();
                ViewUtils.hideKeyboard(mActivity);
            }
            byte[] byteArray = data.getByteArrayExtra("Bitmap");
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imageScanner.scan(bitmap, this::setResultImage, requireContext());
        } else if (resultCode == 204) {
            // handle any errors
            Toast.makeText(mActivity, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mileageSubmitter = new MileageCardAuthorizer(this, requireContext());
        // mActivity is cached once here and used by every later step instead of calling
        // getActivity again.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mileage_view, container, false);

        if (mActivity != null)
            ((HostActivityCallbacks)mActivity).configureToolbar(false, false);

        edtMileage =  v.findViewById(R.id.edit_mileage);
        if(edtMileage != null)
            edtMileage.setInputType(InputType.TYPE_CLASS_NUMBER);

        ignoreMileagePin = PrefsUtils.getBooleanPref(requireContext(), "ignore_pin_flag");
        // The scanner instance is obtained with the application context, not the activity.
        imageScanner = ImageScanner.getInstance(mActivity.getApplicationContext());

        ImageView imgCamera = v.findViewById(R.id.img_camera);
        // Hidden with zero width so the camera icon takes no room in the layout.
        imgCamera.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams lp = imgCamera.getLayoutParams();
        lp.width = 0;

        Bundle args = getArguments();
        this.args = args;
        boolean waitingForReceipt = false;
        if (args != null) {
            String environmentInUse = args.getString("environment_in_use");
            transactionMatchCode = args.getString("transaction_match_code");
            // A null or any other environment value counts as outdoor.
            isIndoor = environmentInUse != null && environmentInUse.equals("indoor");
            waitingForReceipt = args.getBoolean("waiting_for_receipt");
            productGuid = args.getString("product_guid");
            if(args.containsKey("vehicle_product")) {
                Logo vp = (Logo)args.getSerializable("vehicle_product");
                if(vp != null)
                    vehicleProductGuid = vp.getProductGuid();
            }
        }
        // Built up front for indoor stations so poll ticks reuse one instance.
        if(isIndoor)
            statusPoller = new IndoorApi(this, requireContext());

        // If the user comes from an indoor station and is waiting for a receipt
        if (isIndoor && waitingForReceipt) {
            // Progress stays visible while the receipt is awaited; openReceiptFragment hides it.
            if (mActivity != null) {
                ((RefuelHost) mActivity).showProgress();
                ViewUtils.hideKeyboard(mActivity);
            }
            startTimerForReceipt();
        }

        Button btnSubmit = v.findViewById(R.id.btn_submit_mileage);
        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(this::onSubmitClick);
        }

        this.args = getArguments();

        // Must run before showConfirmDialog can be called.
        createConfirmDialog();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receipt poll runs on the Timer's thread and would go on after the screen is gone.
        stopPolling();
        mileageSubmitter = null;
        sessionEnder = null;
    }

    /**
     * Expects JSON with Status and Code. Code 0 keeps polling unless Status is RECEIPT_RECEIVED in
     * the foreground, which stops polling and fetches the receipt. A non-zero code, e.g.
     * {"Status":"X","Code":12}, stops polling and shows the failure dialog ending in "[12]". A
     * reply that is not JSON or lacks either field stops polling and reports -999.
     */
    @Override
    public void onStatusReceived(String response) {
        try {
            JSONObject status = new JSONObject(response);
            String statusValue = status.get("Status").toString();
            int errorCode = status.getInt("Code");
            //In case of an error code, check if it is 0 then continue checking else stop polling
            if (errorCode == 0) {
                if ("RECEIPT_RECEIVED".equals(statusValue)) {
                    // If the receipt is available, show it. In the background polling goes on,
                    // so the first reply after the return fetches it.
                    if(!isOnBackground) {
                        stopPolling();
                        hideSettingsDialog();
                        openReceiptsFragment();
                    }
                }
            } else {
                // If the message is failed, show error dialog
                stopPolling();
                showErrorDialog(errorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If the message is not able to be parsed to JSONObject
            // show error dialog and stop timer.
            stopPolling();
            showErrorDialog(-999);
        }
    }

    /**
     * Appends the code in brackets to the unlock error text, so code 12 gives "...[12]".
     */
    private void showErrorDialog(int errorCode) {
        if (mActivity != null && isAdded()) {
            String title = getResources().getString(R.string.error);
            String error = getResources().getString(R.string.indoor_station_unlock_error) + "[" + errorCode + "]";
            if(mActivity != null) {
                failureDialog =
                DialogFactory.createDialogWithTwoButtons(mActivity,
                        title,
                        error,
                        mActivity.getResources().getString(R.string.ok_btn),
                        this::onFailureOkClick,
                        null,
                        null
                );
                failureDialog.show();
            }
        }
    }

    @Override
    public boolean isReady() {
        // Reports whether the fragment is still attached, so callers can skip UI work after it has
        // left.
        return isAdded();
    }

    @Override
    public void stopPolling() {
        // The cancelled Timer stays in the field, so restarting needs a new one, as
        // startTimerForReceipt creates. Calling it again or before any timer exists has no further
        // effect.
        if (timer != null) timer.cancel();
    }

    // Start PinCode Fragment and set the received data to the bundle.
    @Override
    public void openPinCode(int mileageNumber) {
        if (mActivity != null) ((RefuelHost) mActivity).hideProgress();
        shouldOpenPinCodeFragmentOnResume = true;

        if (!isOnBackground) {
            shouldOpenPinCodeFragmentOnResume = false;
            GasStation station = null;
            FuelPump pump = null;
            Logo vehicleProduct = null;
            String environmentInUse = "";
            String transactionMatchCode = "";

            if (args != null) {
                station = (GasStation)args.getSerializable("selected_station");
                pump = (FuelPump)args.getSerializable("selected_pump");
                environmentInUse = args.getString("environment_in_use");
                transactionMatchCode = args.getString("transaction_match_code");
                if (station != null && station.getProtocol().equals("LNGStation")) {
                    vehicleProduct = (Logo)args.getSerializable("vehicle_product");
                }
            }
            if (station == null) {
                final String stationString = PrefsUtils.getStringPref(requireContext(), "selected_station");
                Gson gson = new Gson();
                station = gson.fromJson(stationString, GasStation.class);
            }
            if (pump == null) {
                final String pumpString = PrefsUtils.getStringPref(requireContext(), "selected_pump");
                Gson gson = new Gson();
                pump = gson.fromJson(pumpString, FuelPump.class);
            }
            Bundle pinCodeBundle = new Bundle();
            pinCodeBundle.putSerializable("selected_station", station);
            pinCodeBundle.putSerializable("selected_pump", pump);
            if(station.getProtocol().equals("LNGStation"))
                pinCodeBundle.putSerializable("vehicle_product", vehicleProduct);
            pinCodeBundle.putInt("mileage_number", mileageNumber);
            pinCodeBundle.putString("product_guid", productGuid);
            // isEmpty is also true for null, so a missing environment forwards neither key.
            if (!TextUtils.isEmpty(environmentInUse)) {
                pinCodeBundle.putString("transaction_match_code", transactionMatchCode);
                pinCodeBundle.putString("environment_in_use", environmentInUse);
            }
            // Fully qualified because it shares this class's simple name.
            app.pincode.RefuelFragment pinCodeFragment = new app.pincode.RefuelFragment();
            pinCodeFragment.setArguments(pinCodeBundle);

            ((FragmentNavigator)mActivity).showFragment(pinCodeFragment, "PIN_CODE_FRAGMENT");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isOnBackground = true;

    }

    // Opens ReceiptFragment on receipt retrieved
    @Override
    public void openReceiptFragment(ReceiptDto receipt) {
        // Copies the receipt fields into arguments and sets comesFromRefuel to true.
        Bundle receiptBundle = new Bundle();
        receiptBundle.putString("transactionGuid", receipt.getGuid());
        receiptBundle.putString("transactionFlag", receipt.getStatus());
        receiptBundle.putString("receiptStartDate", receipt.getStartDateTime());
        receiptBundle.putString("receiptEndDate", receipt.getEndDateTime());
        receiptBundle.putString("receipt", receipt.getReceipt());
        receiptBundle.putBoolean("comesFromRefuel", true);
        ReceiptFragment receiptFragment = new ReceiptFragment();
        receiptFragment.setArguments(receiptBundle);

        // Hide Progress.
        ((RefuelHost) mActivity).hideProgress();

        if (mActivity != null)
            ((FragmentNavigator)mActivity).showFragment(receiptFragment, "RECEIPT_FRAGMENT");
    }

    @Override
    public void onTransactionStarted(String transactionGuid, boolean alreadyStarted) {
        // The guid is saved only when the transaction was already started; onSubmitDelayed reads
        // it back under the same key.
        if (alreadyStarted) {
            PrefsUtils.putStringPref(requireContext(), "m_transaction_guid", transactionGuid);
        }
        onTransactionGuidFetched(transactionGuid);
    }

    /**
     * Offers a way out to the stations screen or to the receipt history.
     */
    @Override
    public void showReceiptPrompt(String transactionGuid) {

        // The first button goes to stations and the second to receipt history.
        receiptDialog =
        DialogFactory.createDialogWithTwoButtons(mActivity,
                getResources().getString(R.string.receipt_modal_title),
                getResources().getString(R.string.receipt_modal_text),
                getResources().getString(R.string.send_receipt_modal_btn2),
                this::onStationsClick,
                getResources().getString(R.string.send_receipt_modal_btn1),
                this::onReceiptHistoryClick
        );
        receiptDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();

        isOnBackground = false;

        if (shouldOpenPinCodeFragmentOnResume) {
            // Depends on the mileage text surviving the pause; onStart keeps it while this step
            // is pending.
            String cellString = edtMileage.getText().toString();
            int cellValue;
            try {
                // A field holding "12345" leads to onSubmitDelayed(12345) half a second later, on
                // the main thread via the Handler.
                cellValue = Integer.parseInt(cellString);
                // Give time for the app to resume so user can not edit input
                new Handler().postDelayed(() -> onSubmitDelayed(cellValue), 500);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            // Cleared even when parsing fails, so an empty or invalid field drops the deferred
            // step instead of retrying it.
            shouldOpenPinCodeFragmentOnResume = false;


        } else if (!hasFocusBeenRequested) {
            // Give device time to animate open. Keyboard doesn't show otherwise.
            edtMileage.postDelayed(this::focusEditText, 100);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isOnBackground = false;

        // Clearing on start means a fragment returned to from the back stack begins with an
        // empty field. A step deferred in the background keeps it for onResume.
        if (!shouldOpenPinCodeFragmentOnResume)
            edtMileage.setText("");

        // Restores the toolbar and its mileage title each time the screen becomes visible.
        if (mActivity != null) {
            ((HostActivityCallbacks)mActivity).setToolbarVisibility(View.VISIBLE);
            ((HostActivityCallbacks)mActivity).setToolbarTitle(getString(R.string.mileage_title));
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the background state here too, in addition to onPause.
        isOnBackground = true;
    }

    /**
     * Error text is shown as given. Otherwise the JSON Code picks the message, and codes 1017 and
     * 117 get the notice title and keep the user on this screen after OK; for example
     * {"Code":1017} shows a notice and does not navigate. The progress indicator is hidden in
     * every case.
     */
    @Override
    public void onTransactionResult(String result, Boolean isError) {

        if (mActivity != null && isAdded()) {
            String error = result;
            String title = getResources().getString(R.string.error);
            shouldShowResultsFragment = true;

            if (!isError) {
                int altMsg = -999;
                //This was triggered because the result contains a JSON Object as string
                try {
                    JSONObject obj = new JSONObject(result);
                    altMsg = obj.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (altMsg == 1017 || altMsg == 117) {
                    title = getResources().getString(R.string.notice);
                    shouldShowResultsFragment = false;
                }
                error = ErrorMessages.getErrorMessage(altMsg, requireContext());
            }

            if (mActivity != null) {
                resultDialog =
                DialogFactory.createDialogWithTwoButtons(mActivity,
                        title,
                        error,
                        mActivity.getResources().getString(R.string.ok_btn),
                        this::onResultDialogDismissComplete,
                        null,
                        null
                );

                resultDialog.show();
            }
        }

        if (mActivity != null)
            ((RefuelHost) mActivity).hideProgress();
    }
}
