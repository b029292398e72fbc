/*
 * Presents one station's pumps or charging points and turns a tap into the needed dialogs, server
 * requests and screen changes until a refuelling status screen opens. onCreateView takes the
 * station from arguments or its JSON copy in prefs and builds the matching adapter. Unless the
 * payment type is other payment, it also requests fleet cards so onCardsLoaded can confirm a
 * default card. A tap reaches onStationClick, which may confirm, show LNG or H2 dialogs, or open
 * wash products before startRefuelling reserves a pump or the charging API starts a point. Server
 * callbacks then pay, redirect or navigate, and the static flags plus prefs copies let onResume
 * finish a step that arrived while paused.
 */
package app.cardselect;

import app.api.AuthorizeApi;
import app.api.CardPaymentRequests;
import app.api.ChargingApi;
import app.api.StationActions;

import app.viewmodel.ChargingViewModel;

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
import host.HostActivityCallbacks;
import host.RefuelHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.EvseAdapter;
import app.adapter.StationAdapter;
import app.cards.CardListView;
import app.cards.FleetCardFragment;
import app.helpers.DialogFactory;
import app.helpers.ErrorMessages;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.ApiResult;
import app.model.CardList;
import app.model.ChargingPoint;
import app.model.FuelPump;
import app.model.GasStation;
import app.model.Logo;
import app.model.PaymentCard;
import app.model.RedirectResponse;
import app.model.FleetCard;
import app.model.SimpleResponse;
import app.pincode.RefuelFragment;
import app.pincode.RefuelEvents;
import app.refuel.RefuelStatusFragment;
import app.stations.StationEventListener;
import app.stations.StationsTabsFragment;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.PreAuthAmountActivity;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import app.fueling.ui.VehicleSelectFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pump-selection screen for one station. It lists fuel pumps in a grid, or charging points in a
 * list for OICP/OCHP stations, and drives the reserve, authorize and payment flow. It opens the
 * next screen, or defers that step to onResume when paused.
 */
public class PumpSelectionFragment extends Fragment implements RefuelCallback, RefuelEvents, StationEventListener, CardListView, EvseAdapter.EvseSelectListener, StationAdapter.OnStationClickListener {
    /**
     * The station on screen. onCreateView fills it from arguments or the prefs copy,
     * onStationChanged swaps in any non-null station the view model publishes, and
     * onFavoriteClicked and onSuccessMessage change its favorite flag in place.
     */
    private GasStation selectedStation;
    /**
     * The last tapped pump or charging point, set at the top of both onStationClick overloads.
     * onAuthorizeStartSuccess and onControlStartSuccess cast it to ChargingPoint, and startPayment
     * and the 8602 result read its identifier to decide whether productGuid is sent.
     */
    private FuelPump selectedPump;
    private StationAdapter stationAdapter;
    private EvseAdapter evseAdapter;
    /**
     * Backs StationAdapter. For OICP and OCHP stations it starts empty and onChargingPointsLoaded
     * appends the loaded ChargingPoint objects to it, which compiles because a ChargingPoint can
     * stand where a FuelPump is expected.
     */
    private ArrayList<FuelPump> pumpList;
    /**
     * The same list object that onCreateView gives to EvseAdapter; onChargingPointsLoaded appends
     * to it and stores it on the station as its charging points.
     */
    private ArrayList<ChargingPoint> evseList;
    private TextView statusText, amountText;
    private ImageButton favoriteButton;
    /**
     * Each dialog is kept in a field so its button handler can dismiss it. Some fields are shared:
     * chargingFailureDialog by three error callbacks, warningDialog by the LNG-unavailable and
     * H2-decline dialogs, chargePointDialog by every charge-point confirmation. A handler
     * dismisses whatever the field holds at click time.
     */
    private AlertDialog errorDialog, lngInstructionsDialog, selectionDialog, warningDialog, chargePointDialog, noStationsDialog, chargingFailureDialog, fuelTypeDialog, transactionErrorDialog;
    /**
     * Made in onCreate and set to null in onDestroyView. onFavoriteClicked and startRefuelling
     * rebuild it on demand, so a recreated view still has one when it needs one.
     */
    private StationActions refuelController;
    /**
     * Created lazily on the first payment, in startPayment or in the 8602 result path, and dropped
     * in onDestroyView.
     */
    private AuthorizeApi paymentController;
    /**
     * Created only in onCreateView, and only for OICP or OCHP stations. The charge-point handlers
     * and onSelectEvseSuccess call it without creating it, so they rely on that station type.
     */
    private ChargingApi evseController;
    /**
     * ignorePinFlag and isCarEWalletUser come from prefs in onCreateView. Together with the
     * mileage flag they choose between paying at once and opening a PIN or mileage step.
     * isOtherPayment suppresses the card request, and isWashStation only changes the status text.
     */
    private boolean ignorePinFlag = false, isCarEWalletUser = false, isOtherPayment, isWashStation = false;
    /**
     * defaultCardName holds the default card's license plate and defaultCardId its number;
     * onCardsLoaded resets both before each scan. directId is the id from onSelectEvseSuccess,
     * which onControlStartSuccess hands to the status screen.
     */
    private String defaultCardName, defaultCardId, directId;
    /**
     * Holds the first product's GUID once a Wash or WashBox pump is reserved. authorize receives
     * it for wash pumps and an empty string for any other pump.
     */
    private String productGuid = "";
    /**
     * Starts as the station's pre-auth amount and is replaced by the value returned for request
     * 2001. reservePump and the wash-product and vehicle screens receive the current value.
     */
    int preAuthAmount;
    /**
     * Captured in onCreate. It is cast to RefuelHost, HostActivityCallbacks and FragmentNavigator,
     * so the host activity has to implement all three.
     */
    private FragmentActivity activityHost;
    /**
     * elapsedRealtime of the last accepted startRefuelling call; dropped taps do not update it.
     * Example: taps at 5000, 5600 and 6100 ms. The second is 600 ms after 5000 and dropped, and
     * the third is 1100 ms after 5000 and passes.
     */
    private long mLastClickTime = 0;
    /**
     * These flags are static, so they outlive any single instance of this fragment. onResume reads them
     * to decide whether an interrupted step must be replayed after the fragment comes back.
     */
    private static boolean refuellingPending, navigationPending, paused;
    /**
     * Set to true once payment or transaction start has gone through, and reset to false once the
     * refuelling screen is shown. onResume uses it with navigationPending and refuellingPending to
     * choose which flow to resume.
     */
    public static boolean paymentDone;

    /**
     * Card edits made elsewhere need no reaction on this screen; among the CardListView callbacks
     * here, only onCardsLoaded does work.
     */
    @Override
    public void onCardDeleted(SimpleResponse response, ApiResult apiResult) {
    }

    /**
     * Stop results for authorize and control starts are not handled on this screen.
     */
    @Override
    public void onAuthorizeStopSuccess() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing paused here lets later callbacks navigate right away instead of deferring the
        // step to onResume.
        paused = false;
        // The toolbar title reads the field that onCreateView set, and onCreateView runs before
        // onStart in the fragment lifecycle.
        if (activityHost != null) {
            final GasStation selectedStation = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_station"), GasStation.class);
            ((HostActivityCallbacks) activityHost).setToolbarVisibility(View.VISIBLE);
            ((HostActivityCallbacks) activityHost).setToolbarTitle(this.selectedStation.getName());
            ((HostActivityCallbacks) activityHost).configureToolbar(false, false);
        }
    }


    /**
     * Opens the status screen for the tapped charging point, passing along the transaction GUID
     * this callback receives.
     */
    @Override
    public void onAuthorizeStartSuccess(String transactionGuid) {
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }

        Bundle args = new Bundle();
        args.putSerializable("selected_station", selectedStation);
        args.putSerializable("selected_pump", selectedPump);
        // Throws ClassCastException unless selectedPump is a ChargingPoint.
        // onStationClick(ChargingPoint) and the OICP branch of onStationClick(FuelPump) are the
        // taps that lead to a remote start.
        String evseId = ((ChargingPoint) selectedPump).getEvseId();
        args.putString("evseId", evseId);
        args.putBoolean("is_charging_point", true);
        args.putString("transactionGuid", transactionGuid);


        Fragment refuelFragment = new RefuelStatusFragment();
        refuelFragment.setArguments(args);
        // replace removes this screen from the container, and addToBackStack lets Back return to
        // it.
        activityHost.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                .replace(ViewIds.container, refuelFragment, "REFUELLING_FRAGMENT")
                .addToBackStack(null)
                .commit();
        // Both flags are cleared only after the transaction is committed. If they were cleared
        // earlier, onResume could open the refuelling screen a second time.
        paymentDone = false;
        refuellingPending = false;
    }

    @Override
    public void onChargingPointsError(String status) {

    }

    /**
     * Shows why a transaction failed. When errorFlag is false, the body is server JSON whose Code
     * ErrorMessages turns into a message. When errorFlag is true, the body is shown as it came.
     */
    @Override
    public void onTransactionResult(String body, Boolean errorFlag) {
        // getResources needs the fragment to be attached, hence the isAdded check before any text
        // is looked up.
        if (activityHost != null && isAdded()) {
            String errorTitle = getResources().getString(StringIds.transaction_aborted_title);

            if (!errorFlag) {
                int errorCode;
                try {
                    errorCode = new JSONObject(body).getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that isn't JSON or has no Code falls back to -999, which still goes
                    // through ErrorMessages like any other code.
                    errorCode = -999;
                }

                // Codes 1017 and 117 switch the title to the card-authorization failure title;
                // every other code keeps the transaction-aborted title.
                switch (errorCode) {
                    case 1017:
                    case 117:
                        errorTitle = getResources().getString(StringIds.title_fail_authorize_card);
                        break;
                }

                body = ErrorMessages.getErrorMessage(errorCode, getContext());
            }

            if (activityHost != null) {
                // Only one action is given: OK, which dismisses through dismissErrorDialog. The
                // second label and listener are passed as null.
                transactionErrorDialog = DialogFactory.createDialogWithTwoButtons(activityHost, errorTitle, body, activityHost.getResources().getString(StringIds.ok), this::dismissErrorDialog, null, null);
                transactionErrorDialog.show();
            }
        }
        // This sits outside the isAdded check, so the progress shown before the request is hidden
        // even when no dialog could be built.
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }
    }

    private void dismissErrorDialog(View view) {
        transactionErrorDialog.dismiss();
    }

    /**
     * Picks the default fleet card and saves its PIN and mileage settings. It then asks the user
     * to confirm or change that card, or to pick one when no card is default.
     */
    @Override
    public void onCardsLoaded(CardList cards, ApiResult apiResult) {
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }
        // Reset on every load, so a list without a default card leads to the no-default dialog
        // rather than to a card from an earlier load.
        defaultCardName = null;
        defaultCardId = null;
        if (cards != null) {
            // The first card with isDefault set wins and the loop stops there; any later default
            // card is ignored.
            for (PaymentCard card : cards.getFleetCards()) {
                boolean defaultCard = card.isDefault();
                String licensePlate = card.getVehicleLicensePlate();
                String cardNumber = card.getNumber();
                if (defaultCard) {
                    defaultCardName = licensePlate;
                    defaultCardId = cardNumber;
                    boolean requestPin = card.getRequestPin();
                    boolean requestMileage = card.getRequestMileage();
                    // Stored inverted: a card that requests no PIN sets ignore_pin_flag true,
                    // which onCreateView loads into ignorePinFlag the next time this screen is
                    // built.
                    boolean ignorePin = !requestPin;
                    PrefsUtils.putBooleanPref(getContext(), "ignore_pin_flag", ignorePin);
                    PrefsUtils.putBooleanPref(getContext(), "request_mileage", requestMileage);
                    break;
                }
            }
        }
        // A failed load (null list) shows no dialog. A list of exactly one card skips the dialog
        // entirely.
        if (cards != null && cards.getFleetCards().size() != 1) {
            // An empty list also reaches this point and gets the no-default dialog. When the
            // default card's plate is null but its number isn't, the second branch shows the
            // number instead. Example: two cards, where the default has no plate but has a number,
            // gives the number dialog with openDefaultCardSelection behind Change.
            if (defaultCardName != null) {
                selectionDialog = DialogFactory.createDialogWithThreeButtons(
                        activityHost,
                        getResources().getString(StringIds.paymentCardTitle),
                        (getString(StringIds.defaultCardMessage)),
                        defaultCardName,
                        (getResources().getString(StringIds.confirm)),
                        this::dismissSelectionDialog,
                        getString(StringIds.changeCard),
                        this::openCardsFragment,
                        getResources().getString(StringIds.cancel),
                        this::openStationsTabs);
            } else if (defaultCardId != null) {
                selectionDialog = DialogFactory.createDialogWithThreeButtons(
                        activityHost,
                        getResources().getString(StringIds.paymentCardTitle),
                        (getString(StringIds.defaultCardMessage)),
                        defaultCardId,
                        (getResources().getString(StringIds.confirm)),
                        this::cancelSelectionDialog,
                        getString(StringIds.changeCard),
                        this::openDefaultCardSelection,
                        getResources().getString(StringIds.cancel),
                        this::openStationsView);
            } else {
                selectionDialog = DialogFactory.createDialogWithTwoButtons(
                        activityHost,
                        getResources().getString(StringIds.paymentCardTitle),
                        (getString(StringIds.noDefaultCardMessage)),
                        (getString(StringIds.select_card)),
                        this::openCardSelection,
                        getResources().getString(StringIds.cancel),
                        this::openStationsTabsSecondary);
            }
            selectionDialog.show();
        }
    }

    private void cancelSelectionDialog(View view) {
        selectionDialog.dismiss();
    }

    /**
     * Opens the fleet card list in default-card mode with a back button, telling it this screen
     * was the caller. It then switches the host to tab 3 and closes the card dialog.
     */
    private void openCardsFragment(View view) {
        Fragment destination = new FleetCardFragment();
        Bundle arguments2 = new Bundle();
        arguments2.putBoolean("set_default_fleet_card", true);
        arguments2.putBoolean("enable_back_button", true);
        arguments2.putString("fragment_name", "SELECT_PUMP_FRAGMENT");
        destination.setArguments(arguments2);
        ((FragmentNavigator) activityHost).showFragment(destination, "CARDS_FRAGMENT");
        ((HostActivityCallbacks) activityHost).selectTab(3, true);
        selectionDialog.dismiss();
    }

    /**
     * Cancel in the card dialog leaves this screen for the stations tabs; openStationsView and
     * openStationsTabsSecondary do the same for the other two dialogs.
     */
    private void openStationsTabs(View view) {
        ((FragmentNavigator) activityHost).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        selectionDialog.dismiss();
    }

    private void openStationsView(View view) {
        ((FragmentNavigator) activityHost).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        selectionDialog.dismiss();
    }

    private void dismissSelectionDialog(View view) {
        selectionDialog.dismiss();
    }

    /**
     * Same destination, arguments and tab as openCardsFragment; it serves the dialog that shows
     * the card number.
     */
    private void openDefaultCardSelection(View view) {
        Fragment destination = new FleetCardFragment();
        Bundle arguments2 = new Bundle();
        arguments2.putBoolean("set_default_fleet_card", true);
        arguments2.putBoolean("enable_back_button", true);
        arguments2.putString("fragment_name", "SELECT_PUMP_FRAGMENT");
        destination.setArguments(arguments2);
        ((FragmentNavigator) activityHost).showFragment(destination, "CARDS_FRAGMENT");
        ((HostActivityCallbacks) activityHost).selectTab(3, true);
        selectionDialog.dismiss();
    }

    /**
     * Offered when no card is default. It opens CardSelectionFragment under its own tag, with the
     * same arguments and tab as the other card screens.
     */
    private void openCardSelection(View view) {
        Fragment destination = new CardSelectionFragment();
        Bundle arguments2 = new Bundle();
        arguments2.putBoolean("set_default_fleet_card", true);
        arguments2.putBoolean("enable_back_button", true);
        arguments2.putString("fragment_name", "SELECT_PUMP_FRAGMENT");
        destination.setArguments(arguments2);
        ((FragmentNavigator) activityHost).showFragment(destination, "SELECT_CARD_FRAGMENT");
        ((HostActivityCallbacks) activityHost).selectTab(3, true);
        selectionDialog.dismiss();
    }

    private void openStationsTabsSecondary(View view) {
        ((FragmentNavigator) activityHost).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        selectionDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume, onReserveSuccess and onTransactionStarted leave their flags
        // set instead of navigating, so that onResume can replay the step.
        paused = true;
    }

    @Override
    public void onAuthorizeStopError(String status) {

    }

    /**
     * Opens the status screen for a charging point that was started through directId. It has the
     * same ClassCastException rule for selectedPump as onAuthorizeStartSuccess.
     */
    @Override
    public void onControlStartSuccess() {
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }

        Bundle args = new Bundle();
        args.putSerializable("selected_station", selectedStation);
        args.putSerializable("selected_pump", selectedPump);
        String evseId = ((ChargingPoint) selectedPump).getEvseId();
        args.putString("evseId", evseId);
        // Passes on the id last kept by onSelectEvseSuccess.
        args.putString("directId", directId);
        // The OCHP start answers no transaction: the status screen polls the user's current one.
        args.putString("transactionGuid", "");
        args.putBoolean("is_charging_point", true);

        Fragment refuelFragment = new RefuelStatusFragment();
        refuelFragment.setArguments(args);
        activityHost.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                .replace(ViewIds.container, refuelFragment, "REFUELLING_FRAGMENT")
                .addToBackStack(null)
                .commit();
        paymentDone = false;
        refuellingPending = false;
    }

    /**
     * Continues after a pump is reserved, either by starting payment at once or by opening the
     * next input screen.
     */
    @Override
    public void onReserveSuccess(GasStation station, FuelPump pump, boolean mileage) {
        // A new reservation starts a fresh flow, so payment state left by an earlier attempt is
        // dropped first.
        refuellingPending = false;
        paymentDone = false;
        // For wash pumps, the first product's GUID is kept for authorize; get(0) needs the pump to
        // have at least one product.
        if (pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox")) {
            productGuid = pump.getProducts().get(0).getGuid();
        }

        // Example: ignorePinFlag true with mileage false, or any e-wallet user, goes straight to
        // startPayment. That branch leaves navigationPending as it was, so the screen switch below
        // runs there only if an earlier step left the flag true.
        if ((ignorePinFlag && !mileage) || isCarEWalletUser) {
            startPayment();
        } else {
            // navigationPending stays true when paused, so onResume can replay this method.
            navigationPending = true;
        }

        // Navigating does not clear navigationPending. onCreateView resets it when this screen is
        // built again, and onResume clears it after posting a replay.
        if (navigationPending && !paused) {
            if (activityHost != null) {
                ((RefuelHost) activityHost).hideProgress();
            } else {
                // With no host there is nothing to navigate with, and navigationPending stays true
                // for onResume.
                return;
            }

            Bundle args = new Bundle();
            args.putSerializable("selected_station", station);
            args.putSerializable("selected_pump", pump);
            args.putSerializable("request_mileage", mileage);
            args.putString("product_guid", productGuid);

            // The pump is also stored as JSON in prefs, so onResume and onTransactionStarted can rebuild
            // it after process or instance loss.
            String selectedPump = new Gson().toJson(pump);
            PrefsUtils.putStringPref(getContext(), "selected_pump", selectedPump);
            PrefsUtils.putBooleanPref(activityHost, "fleet_card_set", false);

            Fragment destination;
            FragmentNavigator host = (FragmentNavigator) activityHost;
            String fragmentTag;
            // LNG pumps go to vehicle selection whatever the mileage flag. Other pumps go to the
            // PIN screen, or to the mileage screen when mileage is requested. Two classes share
            // the name RefuelFragment, hence the qualified name for the mileage one.
            if (pump.getPumpIdentifier().equals("LNG")) {
                destination = new VehicleSelectFragment();
                fragmentTag = "SELECT_VEHICLE_FRAGMENT";
                destination.setArguments(args);
                host.showFragment(destination, fragmentTag);
            } else if (!mileage) {
                destination = new RefuelFragment();
                fragmentTag = "PIN_CODE_FRAGMENT";
                destination.setArguments(args);
                host.showFragment(destination, fragmentTag);
            } else {
                destination = new app.mileage.RefuelFragment();
                fragmentTag = "MILEAGE_FRAGMENT";
                destination.setArguments(args);
                host.showFragment(destination, fragmentTag);
            }
        }
    }

    @Override
    public void onControlStopError(String error) {

    }

    /**
     * Keeps the selected EVSE's id and sends the control start for it; a null or empty id sends
     * nothing.
     */
    @Override
    public void onSelectEvseSuccess(String directId) {
        if (directId != null && !directId.equals("")) {
            this.directId = directId;
            evseController.controlEvseStart(directId);
        }
    }

    @Override
    public void onControlStopSuccess() {
    }

    @Override
    public void onCardListUpdated(ArrayList<FleetCard> items, ApiResult apiResult) {
    }

    /**
     * If paused, the flags stay set and onResume opens the refuelling screen, using the GUID
     * stored in prefs.
     */
    @Override
    public void onTransactionStarted(String transactionGuid, boolean showRefueling) {
        // Falls back to the JSON copies in prefs when the fields are null. The station copy is
        // written by onCreateView, and the pump copy by startRefuelling, onReserveSuccess and
        // onPaymentRedirect.
        GasStation selStation = selectedStation;
        FuelPump selPump = selectedPump;

        refuellingPending = true;
        paymentDone = true;
        if (selStation == null) {
            selStation = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_station"), GasStation.class);
        }
        if (selPump == null) {
            selPump = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_pump"), FuelPump.class);
        }
        // resumePumpFlow calls this with showRefueling false and the GUID it read from prefs, so
        // the stored value is not overwritten in that case.
        if (showRefueling) {
            PrefsUtils.putStringPref(getContext(), "m_transaction_guid", transactionGuid);
        }

        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }
        if (!paused) {
            Bundle args = new Bundle();
            args.putSerializable("selected_station", selStation);
            args.putSerializable("selected_pump", selPump);
            args.putString("transactionGuid", transactionGuid);

            Fragment refuelFragment = new RefuelStatusFragment();
            refuelFragment.setArguments(args);
            // Unlike the two charging-point starts, these arguments carry no is_charging_point
            // flag.
            activityHost.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                    .replace(ViewIds.container, refuelFragment, "REFUELLING_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
            paymentDone = false;
            refuellingPending = false;
        }
    }

    /**
     * Hands a payment redirect to the payment activity. For LNG pumps it goes first to vehicle
     * selection, carrying the same token and URL.
     */
    @Override
    public void onPaymentRedirect(GasStation station, FuelPump pump, String payload, String url) {
        // navigationPending is set before the null check on activityHost, so a detached fragment
        // still leaves the flag for onResume.
        navigationPending = true;
        refuellingPending = false;
        // With paymentDone true and refuellingPending false, neither onResume branch matches, so
        // returning from the payment activity replays nothing. The result is handled by the 8602
        // branch of onActivityResult instead.
        paymentDone = true;
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        } else {
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putSerializable("selected_station", station);
        arguments.putSerializable("selected_pump", pump);
        arguments.putSerializable("saferpay_token", payload);
        arguments.putSerializable("redirect_url", url);

        String selectedPump = new Gson().toJson(pump);
        PrefsUtils.putStringPref(getContext(), "selected_pump", selectedPump);

        if (pump.getPumpIdentifier().equals("LNG")) {
            Fragment destination = new VehicleSelectFragment();
            destination.setArguments(arguments);
            ((FragmentNavigator) activityHost).showFragment(destination, "SELECT_VEHICLE_FRAGMENT");
        } else {
            Intent intent = new Intent(activityHost, SaferPayActivity.class);
            intent.putExtras(arguments);
            // Request code 8602 ties the result to the first branch of onActivityResult. The
            // transition override gives the activity start the app's enter and exit animations.
            startActivityForResult(intent, 8602);
            activityHost.overridePendingTransition(AnimRes.activity_enter, AnimRes.activity_exit);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the payment activity. navigationPending is cleared for any result, but
        // payment_status is read only from RESULT_CANCELED with data, so RESULT_OK does nothing
        // here.
        if (requestCode == 8602) {
            navigationPending = false;
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String mStatus = data.getStringExtra("payment_status");
                if (mStatus != null) {
                    // "success" repeats startPayment inline: progress on, then authorize with
                    // productGuid for wash pumps and an empty string otherwise. The flags mark the
                    // payment as done ahead of the transaction start.
                    if (mStatus.equals("success")) {
                        refuellingPending = false;
                        paymentDone = true;
                        if (activityHost != null) {
                            ((RefuelHost) activityHost).showProgress();
                        }
                        if (paymentController == null) {
                            paymentController = new AuthorizeApi(this, getContext());
                        }
                        if (selectedPump.getPumpIdentifier().equals("Wash") || selectedPump.getPumpIdentifier().equals("WashBox")) {
                            paymentController.authorize("", -1, false, productGuid);
                        } else {
                            paymentController.authorize("", -1, false, "");
                        }

                    } else if (mStatus.equals("cancel")) {
                        // "cancel" removes whatever fragment sits in overlay_container.
                        // commitAllowingStateLoss avoids the exception a plain commit throws once
                        // the activity's state has been saved, which can happen before onResume.
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            Fragment fragment = fm.findFragmentById(ViewIds.overlay_container);
                            if (fragment != null) {
                                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 2001) {
            // Result of the pre-auth amount activity started by openPreAuthActivity; a missing
            // new_amount gives 0. The label is rebuilt from the amount and the station currency,
            // in that order.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                preAuthAmount = data.getIntExtra("new_amount", 0);
                String currencyAmountString = String.format(getResources().getString(StringIds.pre_auth_amount), preAuthAmount, selectedStation.getMandatorCurrency());
                amountText.setText(currencyAmountString);
            }
        } else if (requestCode == 2002) {
            // Result of the LNG instructions activity started by openInstructions. Whatever the
            // result code, the flow continues to vehicle selection with the current pre-auth
            // amount.
            Bundle args = new Bundle();
            args.putSerializable("selected_station", selectedStation);
            args.putSerializable("selected_pump", selectedPump);
            args.putInt("pre_amount_selected", preAuthAmount);
            Fragment destination = new VehicleSelectFragment();
            destination.setArguments(args);
            ((FragmentNavigator) activityHost).showFragment(destination, "SELECT_VEHICLE_FRAGMENT");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once; every later host call goes through this field, and the station controller
        // gets this fragment as its listener.
        activityHost = getActivity();
        refuelController = new StationActions(this, getContext());
    }

    /**
     * Builds the view. Station, adapter and flag setup need a host, while the status-text
     * overrides and the card request below run either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_select_pump, container, false);
        GasStation selectedStation = null;
        if (activityHost != null) {
            // The flags are static, so building a new view wipes state left by an earlier instance
            // before anything can be replayed.
            navigationPending = false;
            refuellingPending = false;
            paymentDone = false;

            ignorePinFlag = PrefsUtils.getBooleanPref(getContext(), "ignore_pin_flag");
            isCarEWalletUser = PrefsUtils.getBooleanPref(getContext(), "is_car_e_wallet_user");

            String prefValue = PrefsUtils.getStringPref(getContext(), "payment_type_value");
            String otherPayment = PaymentConfig.PaymentType.OTHER_PAYMENT.name();
            // Compared against the enum constant's name; the same comparison is repeated near the
            // end of this method to decide on the pre-auth row.
            isOtherPayment = prefValue.equals(otherPayment);
            statusText = rootView.findViewById(ViewIds.pump_status_text);
            evseList = new ArrayList<>();
            pumpList = new ArrayList<>();

            Bundle extras = getArguments();
            if (extras != null) {
                selectedStation = (GasStation) extras.getSerializable("selected_station");
            }
            // A station of type Wash only changes the status text below; wash pumps are recognized
            // by their own pump identifier instead.
            if (selectedStation != null && selectedStation.getType().equals("Wash")) {
                isWashStation = true;
            }
            if (selectedStation != null) {
                // Charging stations load their points asynchronously; pumpList and evseList stay
                // empty until onChargingPointsLoaded. Other stations use their pumps directly and
                // are saved to prefs.
                if (selectedStation.getProtocol().equals("OICP") || selectedStation.getProtocol().equals("OCHP")) {
                    if (evseController == null) {
                        evseController = new ChargingApi(this, activityHost);
                    }
                    evseController.getChargingPoints(selectedStation.getGuid());
                    statusText.setText(getResources().getString(StringIds.loading_charging_points));
                    ((RefuelHost) activityHost).showProgress();
                } else {
                    pumpList = selectedStation.getPumps();
                    String dataString = new Gson().toJson(selectedStation);
                    PrefsUtils.putStringPref(getContext(), "selected_station", dataString);
                }
            } else {
                // Without arguments, the station comes back from the prefs copy, and its stored
                // pumps are used without a server request, whatever its protocol.
                selectedStation = new Gson().fromJson(PrefsUtils.getStringPref(getContext(), "selected_station"), GasStation.class);
                pumpList = selectedStation.getPumps();
            }

            // Assigned before updateFavoriteIcon below, which reads the field rather than the
            // local.
            this.selectedStation = selectedStation;
            // The favorite button lives in the host activity's layout, so it is looked up there;
            // onDestroyView hides it again.
            favoriteButton = activityHost.findViewById(ViewIds.favorite_button);
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.VISIBLE);
                updateFavoriteIcon();
                favoriteButton.setClickable(true);
                favoriteButton.setOnClickListener(this::onFavoriteClicked);
            }

            RecyclerView stationView = rootView.findViewById(ViewIds.pump_list);
            RecyclerView.Adapter adapter = null;

            if (stationView != null) {
                // Charging stations get a vertical list of charging points, and all other stations
                // get a grid of pumps.
                if (selectedStation.getProtocol().equals("OICP") || selectedStation.getProtocol().equals("OCHP")) {
                    stationView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    stationView.setHasFixedSize(true);
                    evseAdapter = new EvseAdapter(getContext(), this, evseList);
                    adapter = evseAdapter;
                } else {
                    // The column count comes from resources. One column gets row dividers; more
                    // columns get GridSpacingDecoration, with the spacing in pixels from
                    // getDimensionPixelSize. Example: 2 columns selects the spacing decoration.
                    int gridSpan = getResources().getInteger(IntegerIds.pump_grid_columns);
                    stationView.setLayoutManager(new GridLayoutManager(getContext(), gridSpan));
                    stationView.setHasFixedSize(true);

                    int spacingDp = getResources().getDimensionPixelSize(DimenRes.pump_grid_spacing);
                    if (gridSpan == 1) {
                        stationView.addItemDecoration(new DividerDecoration(getContext()));
                    } else {
                        stationView.addItemDecoration(new GridSpacingDecoration(spacingDp));
                    }
                    stationAdapter = new StationAdapter(this, pumpList);
                    adapter = stationAdapter;
                }
                stationView.setAdapter(adapter);
            }

            // Subscribes onStationChanged to the selected station in the ChargingViewModel scoped
            // to the activity, bound to this view's lifecycle. Other fragments of the same
            // activity get the same model.
            observeViewModel();
            amountText = rootView.findViewById(ViewIds.pre_auth_amount_text);
            // The pre-auth row is shown only for other-payment users whose station has a non-zero
            // amount.
            preAuthAmount = this.selectedStation.getPreAuthAmount();
            PaymentConfig.PaymentType otherPaymentType = PaymentConfig.PaymentType.OTHER_PAYMENT;
            String paymentTypeValue = PrefsUtils.getStringPref(getContext(), "payment_type_value");
            if (paymentTypeValue.equals(otherPaymentType.name()) && preAuthAmount != 0) {
                showPreAuthAmount(rootView);
            }
        }

        // Both checks run in order, so a wash station seen by an e-wallet user ends up with the
        // wash text.
        TextView statusText = rootView.findViewById(ViewIds.pump_status_text);
        if (isCarEWalletUser) {
            statusText.setText(StringIds.car_e_wallet_status);
        }
        if (isWashStation) {
            statusText.setText(StringIds.wash_station_status);
        }
        // Other-payment users skip the card request and its dialogs.
        if (!isOtherPayment) {
            this.refreshPumpState();
        }

        return rootView;
    }

    /**
     * Shows progress and asks for the fleet cards, passing this fragment as listener;
     * onCardsLoaded hides the progress.
     */
    private void refreshPumpState() {
        if (activityHost != null) {
            ((RefuelHost) activityHost).showProgress();
        }
        CardPaymentRequests.fetchCards(getContext(), this);
    }

    /**
     * Shows the pre-auth row with the station's amount and currency, and makes the change control
     * open the amount activity.
     */
    private void showPreAuthAmount(View rootView) {
        rootView.findViewById(ViewIds.pre_auth_row).setVisibility(View.VISIBLE);
        String currencyAmountString = String.format(getResources().getString(StringIds.pre_auth_amount), selectedStation.getPreAuthAmount(), selectedStation.getMandatorCurrency());
        amountText.setText(currencyAmountString);
        rootView.findViewById(ViewIds.pre_auth_change).setOnClickListener(this::openPreAuthActivity);
    }

    /**
     * Starts request 2001 with the station's original amount, not a changed preAuthAmount; the new
     * value comes back in onActivityResult.
     */
    private void openPreAuthActivity(View view) {
        Intent preAuthActivity = new Intent(activityHost, PreAuthAmountActivity.class);
        preAuthActivity.putExtra("pre_auth_amount", selectedStation.getPreAuthAmount());
        preAuthActivity.putExtra("pre_auth_currency", selectedStation.getMandatorCurrency());
        startActivityForResult(preAuthActivity, 2001);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrefsUtils.putBooleanPref(activityHost, "fleet_card_set", false);
        // Setting paused here as well keeps it true for the whole stopped period, even though
        // onPause already set it.
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view; startRefuelling, onFavoriteClicked, startPayment and the 8602
        // path rebuild them lazily. The favorite button is hidden because it belongs to the host
        // layout.
        refuelController = null;
        paymentController = null;
        if (favoriteButton != null) {
            favoriteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, so a replayed onReserveSuccess or onTransactionStarted navigates right
        // away.
        paused = false;
        Gson gson = new Gson();
        String selectedStationStr = PrefsUtils.getStringPref(getContext(), "selected_station");
        String selectedPumpStr = PrefsUtils.getStringPref(getContext(), "selected_pump");
        // First branch: a reservation finished while paused and before payment, so resumePumpFlow
        // replays it after 500 ms with the prefs copies and the saved mileage flag. Second branch:
        // a transaction started while paused, so the status screen opens with the GUID stored in
        // prefs.
        if (navigationPending && !paymentDone) {
            final boolean mileage = PrefsUtils.getBooleanPref(getContext(), "request_mileage");
            final GasStation selectedStation = gson.fromJson(selectedStationStr, GasStation.class);
            final FuelPump selectedPump = gson.fromJson(selectedPumpStr, FuelPump.class);
            new Handler().postDelayed(() -> resumePumpFlow(mileage, selectedStation, selectedPump), 500);
            // Cleared right after posting and before the runnable runs; onReserveSuccess sets it
            // again if it takes the navigation path.
            navigationPending = false;
        } else if (refuellingPending && paymentDone) {
            final GasStation selectedStation = gson.fromJson(selectedStationStr, GasStation.class);
            final FuelPump selectedPump = gson.fromJson(selectedPumpStr, FuelPump.class);
            final String transactionGuid = PrefsUtils.getStringPref(getContext(), "m_transaction_guid");

            Bundle args = new Bundle();
            args.putSerializable("selected_station", selectedStation);
            args.putSerializable("selected_pump", selectedPump);
            args.putString("transactionGuid", transactionGuid);

            Fragment refuelFragment = new RefuelStatusFragment();
            refuelFragment.setArguments(args);
            if (activityHost != null) {
                activityHost.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                        .replace(ViewIds.container, refuelFragment, "REFUELLING_FRAGMENT")
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    // Continues the pump flow that was interrupted while the fragment was paused
    private void resumePumpFlow(boolean mileage, GasStation station, FuelPump pump) {
        // The same ignore-PIN shortcut as onReserveSuccess, but without the e-wallet
        // case. It continues with the saved transaction GUID.
        if (ignorePinFlag && !mileage) {
            onTransactionStarted(PrefsUtils.getStringPref(getContext(), "m_transaction_guid"), false);
        } else {
            // Otherwise replays the reservation callback. It clears the flags, then opens the PIN,
            // mileage or vehicle screen, or pays at once for an e-wallet user.
            onReserveSuccess(station, pump, mileage);
        }
    }

    /**
     * Merges the loaded charging points into the station and both lists, or reports a station
     * without points.
     */
    @Override
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> chargingPoints) {
        ((RefuelHost) activityHost).hideProgress();
        if (activityHost != null && isAdded()) {
            if (chargingPoints != null) {
                // Appended to the lists created in onCreateView; evseList is the object
                // EvseAdapter was given.
                evseList.addAll(chargingPoints);
                pumpList.addAll(chargingPoints);
                selectedStation.setPumps(pumpList);
                selectedStation.setChargingPoints(evseList);
                observeViewModel();
            } else {
                // A null list, not an empty one, shows the no-charging-points dialog; an empty
                // list is appended with no message.
                this.noStationsDialog = DialogFactory.createDialogWithTwoButtons(activityHost, activityHost.getResources().getString(StringIds.no_charging_points_title), activityHost.getResources().getString(StringIds.no_charging_points_message), activityHost.getResources().getString(StringIds.ok), this::dismissNoStationsDialog, null, null);
                this.noStationsDialog.show();
            }
        }
    }

    private void dismissNoStationsDialog(View view) {
        noStationsDialog.dismiss();
    }

    private void observeViewModel() {
        new ViewModelProvider(Objects.requireNonNull(activityHost))
                .get(ChargingViewModel.class)
                .getSelectedStation()
                .observe(getViewLifecycleOwner(), this::onStationChanged);
    }

    /**
     * Applies a station published by the view model, or clears the list when the value is null.
     * The protocol comes from the new station when there is one: OICP or OCHP updates evseAdapter,
     * and any other protocol updates stationAdapter.
     */
    private void onStationChanged(GasStation station) {
        String protocol = "OICP";
        // A null station clears the list this screen was built with, so its protocol decides.
        boolean isOicp = (station != null ? station : selectedStation).getProtocol().equals(protocol);
        protocol = "OCHP";
        boolean isOchp = (station != null ? station : selectedStation).getProtocol().equals(protocol);
        // A non-null station replaces the field and refreshes the icon and the adapter that
        // matches its protocol. With null, that adapter gets null and the favorite button is
        // locked.
        if (station != null) {
            if (isOicp || isOchp) {
                this.selectedStation = station;
                updateFavoriteIcon();
                evseAdapter.setChargingPoints(station.getChargingPoints());
            } else {
                this.selectedStation = station;
                updateFavoriteIcon();
                stationAdapter.setStations(station.getPumps());
            }
            favoriteButton.setClickable(true);
        } else {
            if (isOicp || isOchp) {
                evseAdapter.setChargingPoints(null);
            } else {
                stationAdapter.setStations(null);
            }
            favoriteButton.setClickable(false);
        }
    }

    /**
     * Flips the favorite locally right away and locks the button until onSuccessMessage or
     * onFavoriteUpdated reports back. Cached nearby stations are cleared.
     */
    private void onFavoriteClicked(View view) {
        if (refuelController == null) {
            refuelController = new StationActions(this, getContext());
        }
        // The request goes out before the local flip; onSuccessMessage later sets the icon and
        // flag from the reply's status.
        refuelController.changeFavoriteStation(selectedStation.getGuid());
        favoriteButton.setClickable(false);
        selectedStation.setFavorite(!selectedStation.isFavorite());
        updateFavoriteIcon();
        PrefsUtils.clearNearStations(getContext());
    }

    /**
     * Picks the on or off drawable from the station's favorite flag. favoriteButton must exist,
     * which onCreateView checks before its own call.
     */
    private void updateFavoriteIcon() {
        if (selectedStation.isFavorite()) {
            favoriteButton.setImageDrawable(getResources().getDrawable(DrawableIds.ic_favorite_on));
        } else {
            favoriteButton.setImageDrawable(getResources().getDrawable(DrawableIds.ic_favorite_off));
        }
    }

    /**
     * Hides the progress and shows the message under a fixed title with one OK button; the
     * listener reads chargingFailureDialog at click time.
     */
    @Override
    public void onAuthorizeStartError(String message) {
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }
        if (activityHost != null) {
            chargingFailureDialog = DialogFactory.createDialogWithTwoButtons(activityHost, "Start Charging Failure", message, activityHost.getResources().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chargingFailureDialog.dismiss();
                }
            }, null, null);
            chargingFailureDialog.show();
        }
    }

    /**
     * Same dialog as onAuthorizeStartError, shown when a control start fails.
     */
    @Override
    public void onControlStartError(String message) {
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }
        if (activityHost != null) {
            chargingFailureDialog = DialogFactory.createDialogWithTwoButtons(activityHost, "Start Charging Failure", message, activityHost.getResources().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chargingFailureDialog.dismiss();
                }
            }, null, null);
            chargingFailureDialog.show();
        }
    }

    /**
     * Same dialog with its own title, shown when selecting an EVSE fails.
     */
    @Override
    public void onSelectEvseError(String message) {
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }
        if (activityHost != null) {
            chargingFailureDialog = DialogFactory.createDialogWithTwoButtons(activityHost, "Select Evse Failure", message, activityHost.getResources().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chargingFailureDialog.dismiss();
                }
            }, null, null);
            chargingFailureDialog.show();
        }
    }

    @Override
    public void onAliasInserted(RedirectResponse redirectResponse, ApiResult apiResult) {

    }

    @Override
    public void onDefaultCardSet(SimpleResponse response, ApiResult apiResult) {

    }

    @Override
    public void onCardUpdated(SimpleResponse response, ApiResult apiResult) {

    }

    @Override
    public void onCardAdded(ApiResult apiResult) {

    }

    /**
     * Reports a failed reservation and turns the body into a message the same way
     * onTransactionResult does.
     */
    @Override
    public void showError(String body, Boolean errorFlag) {
        // This uses the non-short-circuit &, so isAdded() is evaluated even when activityHost is null.
        if (activityHost != null & isAdded()) {
            // Both pending flags are cleared, so onResume replays nothing after the failure.
            navigationPending = false;
            refuellingPending = false;
            String errorTitle = activityHost.getResources().getText(StringIds.title_fail_reserve_pump).toString();
            if (!errorFlag) {
                int errorCode;
                try {
                    errorCode = new JSONObject(body).getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -999;
                }
                // Code 1020 switches to the transaction-aborted title, and every other code keeps
                // the reserve-failure title; a non-JSON body gives -999.
                if (errorCode == 1020) {
                    errorTitle = getResources().getString(StringIds.transaction_aborted_title);
                }
                body = ErrorMessages.getErrorMessage(errorCode, getContext());
            }
            if (activityHost != null) {
                errorDialog = DialogFactory.createDialogWithTwoButtons(activityHost, errorTitle, body, activityHost.getResources().getString(StringIds.ok), this::dismissChargeError, null, null);
                errorDialog.show();
            }
        }
        if (activityHost != null) {
            ((RefuelHost) activityHost).hideProgress();
        }
    }

    private void dismissChargeError(View view) {
        errorDialog.dismiss();
    }

    /**
     * All three readiness checks return isAdded, so each returns false once this fragment is
     * detached.
     */
    @Override
    public boolean canUpdateUi() {
        return isAdded();
    }

    @Override
    public boolean isReady() {
        return isAdded();
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    /**
     * Unlocks the favorite button that onFavoriteClicked locked.
     */
    @Override
    public void onFavoriteUpdated() {
        if (favoriteButton != null) {
            favoriteButton.setClickable(true);
        }
    }

    @Override
    public void onSuccessMessage(String status) {
        // Any status other than FAVORITE_STATION_ADDED counts as not favorite, including null;
        // calling equals on the literal keeps a null status from throwing.
        boolean isFavorite = "FAVORITE_STATION_ADDED".equals(status);
        if (favoriteButton != null) {
            favoriteButton.setImageDrawable(getResources().getDrawable(isFavorite ? DrawableIds.ic_favorite_on : DrawableIds.ic_favorite_off));
            favoriteButton.setClickable(true);
        }
        // The station follows the reply, even if the local flip in onFavoriteClicked set the other
        // value.
        selectedStation.setFavorite(isFavorite);
    }

    /**
     * Routes a pump tap by its identifier to the dialog or screen that has to come before a
     * reservation.
     */
    @Override
    public void onStationClick(FuelPump pump) {
        // Set first, so the dialog handlers, startRefuelling and the later callbacks all see the
        // tapped pump.
        selectedPump = pump;
        String oicpPump = "OICP";

        // OICP pumps ask for confirmation and then start remotely; onOicpChargePointConfirmed
        // casts the pump to ChargingPoint.
        if (pump.getPumpIdentifier().equals(oicpPump)) {
            chargePointDialog = DialogFactory.createDialogWithTwoButtons(activityHost, activityHost.getResources().getString(StringIds.confirm), activityHost.getResources().getString(StringIds.charge_point_message), activityHost.getResources().getString(StringIds.yes), view -> onOicpChargePointConfirmed(pump, view), activityHost.getResources().getString(StringIds.no), this::dismissOicpDialog);
            chargePointDialog.show();
        } else if (pump.getPumpIdentifier().equals("LNG")) {
            // The short-circuit order keeps get(0) off a null or empty mapping list. LNG is
            // offered only when the first product's first mapping has a non-empty video path;
            // otherwise the unavailable dialog shows.
            if (pump.getProducts().get(0).getVehicleProductMappings() == null || pump.getProducts().get(0).getVehicleProductMappings().isEmpty() || pump.getProducts().get(0).getVehicleProductMappings().get(0).getVideoPath().isEmpty()) {
                warningDialog = DialogFactory.createDialogWithTwoButtons(activityHost, getString(StringIds.lng_unavailable_title), (getString(StringIds.lng_unavailable_message)), activityHost.getResources().getString(StringIds.ok), this::dismissLngUnavailableDialog, null, null);
                warningDialog.show();
            } else {
                // Yes marks the user as instructed and reserves at once. No marks them not
                // instructed and opens the instructions activity, whose result continues to
                // vehicle selection.
                lngInstructionsDialog = DialogFactory.createDialogWithTwoButtons(activityHost, getString(StringIds.lng_instructions_title), (getString(StringIds.lng_instructions_message)), activityHost.getResources().getString(StringIds.yes), view -> onLngInstructionsWatched(pump, view), activityHost.getResources().getString(StringIds.no),
                        view -> onLngInstructionsSkipped(pump, view));
                lngInstructionsDialog.show();
            }
        } else if (pump.getPumpIdentifier().equals("H2") && selectedStation.getH2SecurityText() != null && !selectedStation.getH2SecurityText().isEmpty()) {
            String placeholder = activityHost.getResources().getString(StringIds.h2_decline);
            String message;
            // The literal text "null" is treated like missing text and replaced by the default
            // security text.
            if (selectedStation.getH2SecurityText().equals("null")) {
                message = (getString(StringIds.h2_security_default_text));
            } else {
                message = selectedStation.getH2SecurityText();
            }

            // Confirm continues through onProductSelected. The decline button closes this dialog
            // and shows a warning instead of reserving.
            fuelTypeDialog = DialogFactory.createDialogWithTwoButtons(activityHost, getString(StringIds.h2_security_title), message, (activityHost.getResources().getString(StringIds.confirm)), view -> onProductSelected(pump, view), placeholder, view -> showWarningDialog(view));
            fuelTypeDialog.show();
        } else if (pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox")) {
            // A wash pump with several products opens product selection with the current pre-auth
            // amount; with a single product it is reserved directly.
            if (pump.getProducts().size() > 1) {
                Bundle arguments = new Bundle();
                arguments.putSerializable("selected_station", selectedStation);
                arguments.putSerializable("selected_pump", selectedPump);
                arguments.putInt("pre_amount_selected", preAuthAmount);
                Fragment destination = new WashProductFragment();
                String tag = WashProductFragment.Companion.tag();
                destination.setArguments(arguments);
                activityHost
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                        .replace(ViewIds.container, destination, tag)
                        .addToBackStack(null)
                        .commit();
            } else {
                startRefuelling(pump);
            }
        } else {
            // Every other pump, an H2 pump without text included, marks the LNG instructions as
            // seen and is reserved.
            PrefsUtils.putBooleanPref(activityHost, "is_instructed_for_lng", true);
            startRefuelling(pump);
        }
    }

    /**
     * Casts the tapped pump to ChargingPoint for its EVSE id, asks for a remote start at this
     * station, and shows progress until a start callback hides it.
     */
    private void onOicpChargePointConfirmed(FuelPump pump, View view) {
        chargePointDialog.dismiss();
        evseController.authorizeRemoteStart(selectedStation.getGuid(), ((ChargingPoint) pump).getEvseId());
        if (activityHost != null) {
            ((RefuelHost) activityHost).showProgress();
        }
    }

    /**
     * The No answer: stores that instructions are still needed and opens them.
     */
    private void onLngInstructionsSkipped(FuelPump pump, View view) {
        lngInstructionsDialog.dismiss();
        PrefsUtils.putBooleanPref(activityHost, "is_instructed_for_lng", false);
        openInstructions(pump);
    }

    /**
     * The Yes answer: stores that the instructions are known and reserves the pump.
     */
    private void onLngInstructionsWatched(FuelPump pump, View view) {
        lngInstructionsDialog.dismiss();
        PrefsUtils.putBooleanPref(activityHost, "is_instructed_for_lng", true);
        startRefuelling(pump);
    }

    private void dismissLngUnavailableDialog(View view) {
        warningDialog.dismiss();
    }

    private void dismissOicpDialog(View view) {
        chargePointDialog.dismiss();
    }

    /**
     * Authorizes with an empty first argument, -1 and false, adding productGuid only for wash
     * pumps; the 8602 success path sends the same request.
     */
    private void startPayment() {
        if (paymentController == null) {
            paymentController = new AuthorizeApi(this, getContext());
        }
        if (selectedPump.getPumpIdentifier().equals("Wash") || selectedPump.getPumpIdentifier().equals("WashBox")) {
            paymentController.authorize("", -1, false, productGuid);
        } else {
            paymentController.authorize("", -1, false, "");
        }
    }

    private void dismissWarningDialog(View view) {
        warningDialog.dismiss();
    }

    /**
     * Replaces the H2 security dialog with a one-button warning that dismisses itself; no
     * reservation follows.
     */
    private void showWarningDialog(View view) {
        fuelTypeDialog.dismiss();
        warningDialog = DialogFactory.createDialogWithTwoButtons(activityHost, getString(StringIds.h2_security_title), (getString(StringIds.h2_decline_warning)), activityHost.getResources().getString(StringIds.ok), view1 -> dismissWarningDialog(view1), null, null);
        warningDialog.show();
    }

    /**
     * Runs when H2 is confirmed. Several products open product selection, otherwise the pump is
     * reserved, and the security dialog is dismissed in both cases.
     */
    private void onProductSelected(FuelPump pump, View view) {
        if (pump.getProducts().size() > 1) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("selected_station", selectedStation);
            arguments.putSerializable("selected_pump", selectedPump);
            arguments.putInt("pre_amount_selected", preAuthAmount);
            Fragment destination = new WashProductFragment();
            String tag = WashProductFragment.Companion.tag();
            destination.setArguments(arguments);
            activityHost
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                    .replace(ViewIds.container, destination, tag)
                    .addToBackStack(null)
                    .commit();
        } else {
            startRefuelling(pump);
        }
        fuelTypeDialog.dismiss();
    }

    /**
     * The OCHP Yes answer selects the EVSE and shows progress; onSelectEvseSuccess then sends the
     * start for the id it receives.
     */
    private void onChargePointDeleted(ChargingPoint stationPoint, View view) {
        chargePointDialog.dismiss();
        evseController.selectEvse(stationPoint.getEvseId());
        if (activityHost != null) {
            ((RefuelHost) activityHost).showProgress();
        }
    }

    private void cancelChargePointSelection(View view) {
        chargePointDialog.dismiss();
    }

    /**
     * The OICP Yes answer asks for a remote start at this station for the point's EVSE id, the
     * same request onOicpChargePointConfirmed sends.
     */
    private void onChargePointConfirmed(ChargingPoint stationPoint, View view) {
        chargePointDialog.dismiss();
        evseController.authorizeRemoteStart(selectedStation.getGuid(), stationPoint.getEvseId());
        if (activityHost != null) {
            ((RefuelHost) activityHost).showProgress();
        }
    }

    /**
     * Sends the first vehicle mapping of the first product, cast to Serializable, with the general
     * video type. Request 2002 resumes in onActivityResult with vehicle selection.
     */
    public void openInstructions(FuelPump pump) {
        Bundle args = new Bundle();
        args.putSerializable("selected_station", selectedStation);
        args.putSerializable("vehicle_product", (Serializable) pump.getProducts().get(0).getVehicleProductMappings().get(0));
        args.putSerializable("video_type", Logo.VideoType.GENERAL);

        Intent intent = new Intent(activityHost.getApplicationContext(), InstructionsActivity.class);
        intent.putExtras(args);
        startActivityForResult(intent, 2002);
    }

    /**
     * Chooses how to start a tapped charging point from its identifier.
     */
    @Override
    public void onStationClick(ChargingPoint stationPoint) {
        selectedPump = stationPoint;
        AlertDialog deleteDialog;
        String oicp = "OICP";
        String hubject = "Hubject";
        String ochp = "OCHP";
        // OICP and the second literal start by remote authorize, and OCHP starts by EVSE
        // selection. Any other identifier returns with no dialog, although selectedPump already
        // holds the point.
        if (stationPoint.getPumpIdentifier().equals(oicp) || stationPoint.getPumpIdentifier().equals(hubject)) {
            deleteDialog = DialogFactory.createDialogWithTwoButtons(activityHost, activityHost.getResources().getString(StringIds.confirm), activityHost.getResources().getString(StringIds.charge_point_message), activityHost.getResources().getString(StringIds.yes), view -> onChargePointConfirmed(stationPoint, view), activityHost.getResources().getString(StringIds.no), this::dismissChargePointDialog);
        } else if (stationPoint.getPumpIdentifier().equals(ochp)) {
            deleteDialog = DialogFactory.createDialogWithTwoButtons(activityHost, activityHost.getResources().getString(StringIds.confirm), activityHost.getResources().getString(StringIds.charge_point_message), activityHost.getResources().getString(StringIds.yes), view -> onChargePointDeleted(stationPoint, view), activityHost.getResources().getString(StringIds.no), this::cancelChargePointSelection);
        } else {
            return;
        }
        chargePointDialog = deleteDialog;
        chargePointDialog.show();
    }

    private void dismissChargePointDialog(View view) {
        chargePointDialog.dismiss();
    }

    public void startRefuelling(FuelPump pump) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // A dropped tap returns before this, so it shows no progress; an accepted one keeps
        // progress on until the reservation answer arrives.
        if (activityHost != null) {
            ((RefuelHost) activityHost).showProgress();
        }

        // Stores selectedPump, which on the paths from onStationClick is the tapped pump, so
        // onResume and onTransactionStarted can rebuild it.
        String selectedPumpStr = new Gson().toJson(selectedPump);
        PrefsUtils.putStringPref(getContext(), "selected_pump", selectedPumpStr);

        if (refuelController == null) {
            refuelController = new StationActions(this, getContext());
        }
        // Reserves with the current pre-auth amount. onReserveSuccess continues once the
        // reservation succeeds, and showError reports a failed one.
        refuelController.reservePump(selectedStation, preAuthAmount, pump);
    }
}
