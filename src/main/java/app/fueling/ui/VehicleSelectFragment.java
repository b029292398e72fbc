/*
 * Shows the vehicle products mapped to the selected pump's fuel products as a logo grid and drives
 * what follows a tap. For a user not yet instructed, a tap plays a check video; its result offers
 * bigger or smaller videos, and after those the pump is reserved. Instructed users go straight to
 * the payment activity, to a PIN-code or mileage fragment, or to a direct authorize. As the
 * callback target of the reserve and authorize helpers, it shows the refuel status screen or error
 * dialogs. Static flags carry payment progress across instances.
 */
package app.fueling.ui;

import app.adapter.LogoAdapter;
import app.api.AuthorizeApi;
import app.api.StationActions;
import app.cardselect.RefuelCallback;
import app.helpers.DialogFactory;
import app.helpers.ErrorMessages;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.FuelPump;
import app.model.FuelProduct;
import app.model.GasStation;
import app.model.Logo;
import app.pincode.RefuelEvents;
import app.pincode.RefuelFragment;
import app.refuel.RefuelStatusFragment;

import app.decoration.DividerDecoration;
import app.decoration.GridSpacingDecoration;

import res.AnimRes;
import res.DimenRes;
import res.DrawableIds;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.FragmentNavigator;
import host.RefuelHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleSelectFragment extends Fragment implements RefuelCallback, RefuelEvents, LogoAdapter.OnLogoClickListener {

    /**
     * Static, so it is shared by every instance of this fragment; while it is true, the
     * fragment-opening steps in the callbacks below are skipped.
     */
    private static boolean stateSaved = false;
    private GasStation selectedStation;
    private FuelPump selectedPump;
    private Logo selectedVehicleProduct;
    private FragmentActivity host;
    private StationActions pumpAuthHelper;
    private AuthorizeApi statusDialogHelper;
    /**
     * Public and static, so other classes can read it and it outlives any one fragment. It is set
     * true when a payment path starts and reset once the status screen is committed.
     */
    public static boolean paymentProcessed = false;
    private LogoAdapter adapter;
    private boolean requestMileage;
    private boolean isCarEWalletUser;
    private String saferPayToken;
    private String redirectUrl;
    private boolean isOtherPayment;
    /**
     * Set by onReserveSuccess and onPaymentRedirect, and cleared by showError and by the
     * direct-authorize branch of onReserveSuccess.
     */
    private static boolean awaitingPinEntry = false;
    /**
     * Set by openSaferPay and by the non-direct branch of openPinOrMileageFragment; cleared only
     * by a 8602 activity result.
     */
    private static boolean awaitingSaferPayResult = false;
    /**
     * True only between onTransactionStarted and the commit of the status screen; every other path
     * clears it.
     */
    private static boolean paymentPending = false;
    private AlertDialog errorDialog;
    private AlertDialog transactionErrorDialog;
    /**
     * Pre-selected amount read from the arguments and passed unchanged to reservePump.
     */
    int preAmountSelected;
    private AlertDialog instructionsDialog;
    /**
     * elapsedRealtime of the last accepted startPreAuth; used to ignore repeats within one second.
     */
    private long lastActionTime = 0;
    /**
     * Starts false. While false, openPinOrMileageFragment never authorizes directly, and
     * onReserveSuccess authorizes directly only for car e-wallet users.
     */
    private boolean isCheckEnabled = false;

    /**
     * Request code depends on the video type. CHECK uses 2002, whose result offers the
     * bigger/smaller choice. Any other type uses 2003, whose result marks the user as instructed
     * and reserves the pump.
     */
    private void startInstructionsActivity(Logo vehicleProduct, Logo.VideoType videoType) {
        Intent intent = new Intent(host.getApplicationContext(), InstructionsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_station", selectedStation);
        bundle.putSerializable("vehicle_product", vehicleProduct);
        bundle.putSerializable("video_type", videoType);
        intent.putExtras(bundle);
        startActivityForResult(intent, videoType.equals(Logo.VideoType.CHECK)? 2002 : 2003);
    }

    private void dismissErrorDialog(View view) {
        errorDialog.dismiss();
    }

    /**
     * Both video buttons close the choice dialog and start instructions again with request code
     * 2003, so either one leads to reservation when the activity returns.
     */
    private void onBiggerVideoClicked(View view) {
        instructionsDialog.dismiss();
        startInstructionsActivity(selectedVehicleProduct, Logo.VideoType.BIGGER);
    }
    private void onSmallerVideoClicked(View view) {
        instructionsDialog.dismiss();
        startInstructionsActivity(selectedVehicleProduct,Logo.VideoType.SMALLER);
    }

    private void dismissPaymentErrorDialog(View view) {
        transactionErrorDialog.dismiss();
    }

    /**
     * A product GUID of "" is passed when this is called from onReserveSuccess.
     */
    private void showStatus(String selectedVehicleProductId) {
        // The helper is normally built in onCreate; this covers a call that arrives before then.
        if (statusDialogHelper == null) {
            statusDialogHelper = new AuthorizeApi(this, getContext());
        }
        statusDialogHelper.authorize("", -1, false, selectedVehicleProductId);
    }

    @Override
    public void onLogoClick(Logo vehicleProduct) {
        selectedVehicleProduct = vehicleProduct;
        // The instruction pref gates the tap. An uninstructed user only starts the CHECK video
        // here, and the flow continues in onActivityResult. An instructed user goes straight on.
        if(PrefsUtils.getBooleanPref(host, "is_instructed_for_lng")) {
            // isOtherPayment comes from the payment_type_value pref read in onCreateView.
            if (isOtherPayment) {
                openSaferPay(vehicleProduct);
            } else {
                openPinOrMileageFragment(vehicleProduct);
            }
        }
        else {
            startInstructionsActivity(vehicleProduct,Logo.VideoType.CHECK);
        }
    }

    private void openPinOrMileageFragment(Logo vehicleProduct) {
        paymentPending = false;
        paymentProcessed = false;

        // With the check enabled and no mileage, authorize runs directly with the product id.
        // Otherwise awaitingSaferPayResult is set, which lets the next fragment open below.
        if(isCheckEnabled && !requestMileage) {
            showStatus(vehicleProduct.getProductGuid());
        }
        else {
            awaitingSaferPayResult = true;
        }
        // Because the flag is static, a true value left by openSaferPay and not yet cleared by a
        // 8602 result also lets the fragment open, even after a direct authorize.
        if (awaitingSaferPayResult && !stateSaved) {
            if (host != null) {
                ((RefuelHost) host).hideProgress();
                Bundle bundle = new Bundle();
                bundle.putSerializable("selected_station", selectedStation);
                bundle.putSerializable("selected_pump", selectedPump);
                bundle.putSerializable("vehicle_product", vehicleProduct);
                Fragment fragment;
                String tag;
                // Without mileage the PIN-code fragment opens; with mileage, the RefuelFragment
                // from the mileage package opens. The tag identifies which one the navigator
                // shows.
                if (!this.requestMileage) {
                    fragment = new RefuelFragment();
                    tag = "PIN_CODE_FRAGMENT";
                } else {
                    fragment = new app.mileage.RefuelFragment();
                    tag = "MILEAGE_FRAGMENT";
                }
                fragment.setArguments(bundle);
                ((FragmentNavigator) host).showFragment(fragment, tag);
            }
        }
    }

    private void openSaferPay(Logo vehicleProduct) {
        // Marks the payment as started and awaiting a result. The activity then opens with request
        // 8602, carrying the token and redirect URL that onCreateView read from the arguments.
        awaitingSaferPayResult = true;
        paymentPending = false;
        paymentProcessed = true;
        if (host != null) {
            ((RefuelHost) host).hideProgress();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", selectedStation);
            bundle.putSerializable("selected_pump", selectedPump);
            bundle.putSerializable("saferpay_token", saferPayToken);
            bundle.putSerializable("redirect_url", redirectUrl);
            Intent intent = new Intent(host, SaferPayActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 8602);
            // Must follow startActivityForResult so that the slide animation applies to that
            // launch.
            host.overridePendingTransition(AnimRes.anim_slide_in_right, AnimRes.anim_slide_out_left);
        }
    }

    @Override
    public void onSuccessMessage(String str) {
    }

    @Override
    public void onFavoriteUpdated() {

    }

    @Override
    public void onTransactionStarted(String transactionGuid, boolean isAttended) {
        GasStation gasStation = selectedStation;
        FuelPump pump = selectedPump;
        paymentPending = true;
        paymentProcessed = true;
        // The fields are set only from arguments, so a null one is rebuilt from its JSON copy in
        // prefs. selected_pump is written by startPreAuth, onReserveSuccess and onPaymentRedirect.
        if (gasStation == null) {
            gasStation = new Gson()
                    .fromJson(
                            PrefsUtils.getStringPref(
                                    this.getContext(), "selected_station"),
                            GasStation.class);
        }
        if (pump == null) {
            pump = new Gson()
                    .fromJson(
                            PrefsUtils.getStringPref(
                                    this.getContext(), "selected_pump"),
                            FuelPump.class);
        }
        // Only attended transactions keep their GUID in prefs.
        if (isAttended) {
            PrefsUtils.putStringPref(
                    this.getContext(), "m_transaction_guid", transactionGuid);
        }
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
        // While stateSaved is true, no screen opens and both flags stay true, so the transaction
        // remains marked as pending.
        if (!stateSaved) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", gasStation);
            bundle.putSerializable("selected_pump", pump);
            bundle.putString("transactionGuid", transactionGuid);
            Fragment fragment = new RefuelStatusFragment();
            fragment.setArguments(bundle);
            // Replaces the refuel frame with the status screen and adds a back-stack entry so Back
            // returns here. commitAllowingStateLoss avoids the exception a plain commit throws
            // after the activity has saved its state.
            host.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            AnimRes.slide_in_left,
                            AnimRes.slide_out_right,
                            AnimRes.slide_in_right,
                            AnimRes.slide_out_left)
                    .replace(
                            ViewIds.refuelFrameLayout,
                            fragment,
                            "REFUELLING_FRAGMENT")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

            // Reset only once the status screen is committed.
            paymentProcessed = false;
            paymentPending = false;
        }
    }

    @Override
    public void onTransactionResult(String resJson, Boolean isLocalError) {
        if (host != null && this.isAdded()) {
            String titleText = this.getResources()
                    .getString(StringIds.refuel_error_dialog_title_text);
            // For a server error, resJson is parsed for its Code and replaced by the localized
            // message for that code. For a local error, resJson is shown as the message itself.
            if (!isLocalError) {
                int resultCode;
                try {
                    JSONObject responseJObject = new JSONObject(resJson);
                    resultCode = responseJObject.getInt("Code");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    // A response that is not valid JSON, or has no integer Code, falls back to
                    // -999, which then goes to ErrorMessages like any other code.
                    resultCode = -999;
                }
                // Codes 1017 and 117 switch the title to the product-unavailable text. For
                // example, Code 117 shows that title with the ErrorMessages text for 117. Other
                // codes keep the refuel error title.
                if (resultCode == 1017 || resultCode == 117) {
                    titleText = this.getResources()
                            .getString(StringIds.refuel_product_unavailable_error_dialog_title_text);
                }
                resJson = ErrorMessages.getErrorMessage(
                        resultCode, this.getContext());
            }
            if (host != null) {
                errorDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        titleText,
                        resJson,
                        host.getResources()
                                .getString(StringIds.dismiss_text),
                        this::dismissErrorDialog,
                        null,
                        null);
                errorDialog.show();
            }
        }
        // Runs whether or not a dialog was shown, including when the fragment is not added.
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
    }

    @Override
    public boolean isReady() {
        return (this.isAdded());
    }

    @Override
    public boolean canUpdateUi() {
        return isAdded();
    }

    @Override
    public void showError(String resJson, Boolean isLocalError) {
        // Both operands of & are always evaluated, and both must be true before a dialog is built.
        if (host != null & this.isAdded()) {

            awaitingPinEntry = false;
            paymentPending = false;
            String titleText = host.getResources()
                    .getText(StringIds.fuel_pump_error_dialog_title_text)
                    .toString();
            if (!isLocalError) {
                int resultCode;
                try {
                    JSONObject responseJObject = new JSONObject(resJson);
                    resultCode = responseJObject.getInt("Code");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    resultCode = -999;
                }
                // Code 1020 uses the refuel error title in place of the pump error title.
                // Unparseable input again maps to -999.
                if (resultCode == 1020) {
                    titleText = this.getResources()
                            .getString(
                                    StringIds.refuel_error_dialog_title_text);
                }
                resJson = ErrorMessages.getErrorMessage(
                        resultCode, this.getContext());
            }
            if (host != null) {
                transactionErrorDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        titleText,
                        resJson,
                        host.getResources()
                                .getString(StringIds.dismiss_text),
                        this::dismissPaymentErrorDialog,
                        null,
                        null);
                transactionErrorDialog.show();
            }
        }
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
    }

    @Override
    public void onReserveSuccess(
            GasStation selectedStation,
            FuelPump selectedPump,
            boolean requestMileage) {
        paymentPending = false;
        paymentProcessed = false;

        // Authorizes directly with an empty product id when the check is enabled without mileage,
        // and always for car e-wallet users. Otherwise awaitingPinEntry is set and a fragment
        // opens. Example: check off, not an e-wallet user, requestMileage true gives the mileage
        // fragment.
        if ((isCheckEnabled && !requestMileage) || isCarEWalletUser) {
            awaitingPinEntry = false;
            showStatus("");
        }
        else {
            awaitingPinEntry = true;
        }

        // The flag is assigned in both branches above, so here only the non-direct branch can open
        // a fragment, unlike in openPinOrMileageFragment.
        if (awaitingPinEntry && !stateSaved) {
            if (host != null) {
                ((RefuelHost) host).hideProgress();
                Bundle bundle = new Bundle();
                // Uses the callback's station and pump parameters, which shadow the fields of the
                // same names.
                bundle.putSerializable(
                        "selected_station", selectedStation);
                bundle.putSerializable(
                        "selected_pump", selectedPump);
                bundle.putSerializable(
                        "request_mileage", requestMileage);
                // The pump is saved as JSON so that onTransactionStarted can rebuild it when its
                // field is null.
                String pumpJson = new Gson()
                        .toJson(selectedPump);
                PrefsUtils.putStringPref(
                        this.getContext(),
                        "selected_pump",
                        pumpJson);
                Fragment fragment;
                String tag;
                if (!requestMileage) {
                    fragment = new RefuelFragment();
                    tag = "PIN_CODE_FRAGMENT";
                } else {
                    fragment = new app.mileage.RefuelFragment();
                    tag = "MILEAGE_FRAGMENT";
                }
                fragment.setArguments(bundle);
                ((FragmentNavigator) host)
                        .showFragment(fragment, tag);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 8602) {
            awaitingSaferPayResult = false;
            // The payment activity answers RESULT_CANCELED; the payment_status extra, not the result code,
            // decides success or cancel.
            if (resultCode == Activity.RESULT_CANCELED && intent != null) {
                String paymentStatus = intent.getStringExtra("payment_status");
                // Only "success" and "cancel" act. A missing or other status, or a result code
                // other than RESULT_CANCELED, only clears awaitingSaferPayResult.
                if (paymentStatus != null) {
                    if (paymentStatus.equals("success")) {
                        paymentPending = false;
                        paymentProcessed = true;
                        if (host != null) {
                            ((RefuelHost) host).showProgress();
                        }
                        if (statusDialogHelper == null) {
                            statusDialogHelper = new AuthorizeApi(this, getContext());
                        }
                        // Uses the product from the last logo tap, or "" as showStatus does when
                        // there was none (pump-callback payment or a recreated fragment).
                        statusDialogHelper.authorize(
                                null,
                                -999,
                                false,
                                selectedVehicleProduct != null ? selectedVehicleProduct.getProductGuid() : "");
                    } else if (paymentStatus.equals("cancel")) {
                        // On cancel, whatever fragment sits in the container is removed. State
                        // loss is allowed because this result can arrive after the activity has
                        // saved its state.
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            Fragment fragment = fragmentManager.findFragmentById(ViewIds.container);
                            if (fragment != null) {
                                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 2002) {
            // Result of the CHECK video, whatever its result code: a dialog offers the bigger and
            // smaller videos, and each button restarts instructions with 2003.
            instructionsDialog = DialogFactory.createIconButtonDialog(host, getString(StringIds.instruction_bigger_button_title), getString(StringIds.instruction_smaller_button_title), DrawableIds.info_bigger, this::onBiggerVideoClicked, DrawableIds.info_smaller, this::onSmallerVideoClicked);
            instructionsDialog.show();
        } else if (requestCode == 2003) {
            // Any 2003 result marks the user as instructed and reserves the pump held in the
            // field; the next tap then skips the videos.
            PrefsUtils.putBooleanPref(host, "is_instructed_for_lng", true);
            startPreAuth(selectedPump);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onPaymentRedirect(
            GasStation selectedStation,
            FuelPump selectedPump,
            String saferPayToken,
            String redirectUrl) {
        // Sets awaitingPinEntry rather than awaitingSaferPayResult, so the 8602 result does not
        // clear it.
        awaitingPinEntry = true;
        paymentPending = false;
        paymentProcessed = true;
        if (host != null) {
            ((RefuelHost) host).hideProgress();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", selectedStation);
            bundle.putSerializable("selected_pump", selectedPump);
            bundle.putSerializable("saferpay_token", saferPayToken);
            bundle.putSerializable("redirect_url", redirectUrl);
            // The pump JSON is saved for onTransactionStarted's fallback before the payment
            // activity opens with request 8602.
            String pumpJson = new Gson().toJson(selectedPump);
            PrefsUtils.putStringPref(getContext(), "selected_pump", pumpJson);
            Intent intent = new Intent(
                    host,
                    SaferPayActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 8602);
            host.overridePendingTransition(AnimRes.anim_slide_in_right, AnimRes.anim_slide_out_left);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // host is captured once here; every later null check tests this copy, not the current
        // activity.
        host = getActivity();
        statusDialogHelper = new AuthorizeApi(this, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View fragmentView = layoutInflater.inflate(LayoutIds.fragment_vehicle_select, viewGroup, false);
        // Both payment prefs are read again each time the view is created, so a change takes
        // effect when the view is rebuilt.
        isOtherPayment = PrefsUtils.getStringPref(this.getContext(), "payment_type_value")
                .equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name());
        isCarEWalletUser = PrefsUtils.getBooleanPref(this.getContext(), "is_car_e_wallet_user");
        Bundle bundleArgs = getArguments();
        ArrayList<Logo> productIDList = new ArrayList<>();
        // Without arguments, station, pump and token keep their earlier values, and the grid is
        // empty unless a pump was already set.
        if (bundleArgs != null) {
            selectedStation = (GasStation) bundleArgs.getSerializable("selected_station");
            selectedPump = (FuelPump) bundleArgs.getSerializable("selected_pump");
            requestMileage = bundleArgs.getBoolean("request_mileage");

            preAmountSelected = bundleArgs.getInt("pre_amount_selected");

            if (isOtherPayment) {
                // The token and redirect URL are read only for other payment, the only mode in
                // which openSaferPay uses them.
                saferPayToken = (String) bundleArgs.getSerializable("saferpay_token");
                redirectUrl = (String) bundleArgs.getSerializable("redirect_url");
            }
        }
        // Flattens every product's vehicle mappings into one list. Products without mappings are
        // skipped, and duplicates across products are kept. For example, products with 2 and 3
        // mappings give 5 logos.
        if (selectedPump != null) {
            for (FuelProduct product : selectedPump.getProducts()) {
                if (product.getVehicleProductMappings() != null) {
                    productIDList.addAll(product.getVehicleProductMappings());
                }
            }
        }
        RecyclerView logoRecyclerView = fragmentView.findViewById(ViewIds.logo_recycler_view);
        if (logoRecyclerView != null) {
            logoRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(IntegerIds.logo_column_no)));
            logoRecyclerView.setHasFixedSize(true);
            // A single column gets divider lines; more columns get pixel spacing between cells.
            if (getResources().getInteger(IntegerIds.logo_column_no) == 1) {
                logoRecyclerView.addItemDecoration(new DividerDecoration(getContext()));
            }
            else {
                int spacingInPixels = getResources().getDimensionPixelSize(DimenRes.logo_space_dp);
                logoRecyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels));
            }
            adapter = new LogoAdapter(this, productIDList);
            logoRecyclerView.setAdapter(adapter);
        }
        return fragmentView;
    }

    private void startPreAuth(FuelPump selectedPump) {
        // Ignores calls within 1000 ms of the last accepted one. For example, after an accepted
        // call at 4500 ms, a call at 5000 ms returns early and one at 5600 ms proceeds.
        if (SystemClock.elapsedRealtime() - lastActionTime < 1000) {
            return;
        }

        lastActionTime = SystemClock.elapsedRealtime();

        if (host != null) {
            ((RefuelHost) host).showProgress();
        }
        // Saves the field pump, not the parameter; from the 2003 result they are the same object.
        String pumpJson = new Gson().toJson(this.selectedPump);
        PrefsUtils.putStringPref(getContext(), "selected_pump", pumpJson);
        if (pumpAuthHelper == null) {
            pumpAuthHelper = new StationActions(this, getContext());
        }
        pumpAuthHelper.reservePump(
                selectedStation,
                preAmountSelected,
                selectedPump);
    }
}
