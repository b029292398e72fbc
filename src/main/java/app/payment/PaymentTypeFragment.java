package app.payment;

import app.api.PaymentMethodRequests;

import res.LayoutIds;
import res.ViewIds;
import res.StringIds;

import host.HostActivityCallbacks;
import host.FragmentNavigator;
import host.RefuelHost;

import app.config.LoginFragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import app.stations.StationsTabsFragment;

import app.helpers.DialogFactory;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import app.model.ApiResult;
import app.model.SessionPaymentResponse;

/**
 * Manages the payment type fragment of the application.
 * Extends Fragment class.
 * Implements the PaymentMethodListener interface.
 */
public class PaymentTypeFragment extends Fragment implements PaymentMethodListener {

    // Instance of Alert Dialog, the pop-up
    private AlertDialog dialog;

    // Status icons
    private ImageView fuelCardIcon;
    private ImageView otherPaymentIcon;

    // The host activity
    private FragmentActivity host;


    /**
     * Continues after a payment type was chosen: notifies the host when already logged in,
     * otherwise opens the login fragment in place of this one.
     */
    private void proceedAfterSelection() {
        // turn off auto login
        LoginFragment.autoLoginEnabled = Boolean.FALSE;

        // Check if already logged in
        if (PrefsUtils.getBooleanPref(getContext(), "user_is_logged_in")) {

            // Go back to the fragment that created the payment fragment
            // Now with a selected payment type
            if (this.host != null) {
                // The host must implement HostActivityCallbacks; any other activity fails here
                // with a ClassCastException.
                HostActivityCallbacks hostActivity = (HostActivityCallbacks) this.host;
                hostActivity.returnToPreviousFragment(true);
            }
        } else {

            // Open up the login fragment and replace the current one(this one, payment type)
            LoginFragment login = new LoginFragment();
            if (this.host != null) {
                final FragmentNavigator host = (FragmentNavigator) this.host;
                // The host must implement FragmentNavigator; the tag lets the login fragment be
                // found again later.
                host.showFragment(login, "LOGIN_FRAGMENT");
            }
        }
    }


    /**
     * Dismisses the pop-up menu.
     *
     * @param v pop-up menu
     */
    private void dismissDialog(View v) {
        // Assumes the error dialog was already created in onPaymentMethodResult; called before that,
        // dialog is null.
        dialog.dismiss();
    }


    /**
     * Handles selection of fuel card payment type.
     *
     * @param view the fuel card button that was chosen
     */
    private void onFuelCardClicked(View view) {

        // Check if the choice has changed
        if (!PrefsUtils.getStringPref(
                this.getContext(),
                "payment_type_value"
        ).equals(PaymentConfig.PaymentType.FUEL_CARD_PAYMENT.name())) {

            // Take a note that the payment type has been initialized,
            // meaning that it was changed inside this payment type fragment
            PrefsUtils.putBooleanPref(
                    this.getContext(),
                    "payment_type_initialized",
                    true
            );

            // If no account was logged in, change the preference here
            if (!PrefsUtils.getBooleanPref(this.getContext(), "user_is_logged_in")) {
                // Without a session there is nothing to send to the server, so the choice is
                // stored locally and applied after login.
                PrefsUtils.putStringPref(
                        this.getContext(),
                        "payment_type_value",
                        PaymentConfig.PaymentType.FUEL_CARD_PAYMENT.name()
                );

                // Open up the next fragment for login
                proceedAfterSelection();
            } else {

                // Log in was already completed, request the change at the payment type
                // Show the progress bar
                ((RefuelHost) host).showProgress();

                // Make the request
                // We pass itself, so when the request gets completed,
                // we can call the method at PaymentMethodListener interface
                // That is located in the onPaymentMethodResult method
                PaymentMethodRequests.changePaymentMethod(getContext(), this);
            }
        }
    }


    /**
     * Handles selection of other payment types.
     *
     * @param view the other payments button that was chosen
     */
    private void onOtherPaymentClicked(View view) {

        // Check if the choice has changed
        if (!PrefsUtils.getStringPref(
                this.getContext(),
                "payment_type_value"
        ).equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name())) {

            // Take a note that the payment type has been initialized,
            // meaning that it was changed inside this payment type fragment
            PrefsUtils.putBooleanPref(
                    this.getContext(),
                    "payment_type_initialized",
                    true
            );

            // If no account was logged in, change the preference here
            if (!PrefsUtils.getBooleanPref(this.getContext(), "user_is_logged_in")) {
                // Without a session the choice is only stored locally, as for the fuel card path.
                PrefsUtils.putStringPref(
                        this.getContext(),
                        "payment_type_value",
                        PaymentConfig.PaymentType.OTHER_PAYMENT.name()
                );

                // Open up the next fragment for login
                proceedAfterSelection();
            } else {

                // Log in was already completed, request the change at the payment type
                // Show the progress bar
                ((RefuelHost) host).showProgress();

                // Make the request
                // We pass itself, so when the request gets completed,
                // we can call the method at PaymentMethodListener interface
                // That is located in the onPaymentMethodResult method
                PaymentMethodRequests.changePaymentMethod(getContext(), this);
            }
        }
    }


    /**
     * Creates views and initialises the appearance of the default payment type display.
     *
     * @param  inflater           provides the XML layout inflater
     * @param  container          parent used to attach the new view
     * @param savedInstanceState  contains saved state data from the last call
     * onSaveInstanceState(Bundle) or null
     * @return returns the inflated view
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate views
        View rootView = inflater.inflate(LayoutIds.a_payment_type, container, false);
        // Cached once here; proceedAfterSelection and onStart check it for null, but the click and
        // result paths cast it directly.
        host = this.getActivity();

        // Find views
        ConstraintLayout btnFuelCard = rootView.findViewById(ViewIds.btnFuelCard);
        // Either button whose choice matches the stored value does nothing, so repeated taps send
        // no request.
        ConstraintLayout btnOtherPayments = rootView.findViewById(ViewIds.btnOtherPayments);
        fuelCardIcon = rootView.findViewById(ViewIds.imFuelCardStatus);
        otherPaymentIcon = rootView.findViewById(ViewIds.imOtherPaymentStatus);

        // Show the status icon of the stored payment type, none if unknown
        switch (PrefsUtils.getStringPref(this.getContext(), "payment_type_value")) {
            // Cases must match PaymentConfig.PaymentType names, since those names are what the
            // click handlers and onPaymentMethodResult store.
            case "FUEL_CARD_PAYMENT":
                fuelCardIcon.setVisibility(View.VISIBLE);
                otherPaymentIcon.setVisibility(View.GONE);
                break;
            case "OTHER_PAYMENT":
                fuelCardIcon.setVisibility(View.GONE);
                otherPaymentIcon.setVisibility(View.VISIBLE);
                break;
            // An unset or unknown stored value shows neither icon rather than guessing a default.
            default:
                fuelCardIcon.setVisibility(View.GONE);
                otherPaymentIcon.setVisibility(View.GONE);
        }

        // Setup listeners
        final PaymentTypeFragment fragment = PaymentTypeFragment.this;

        btnFuelCard.setOnClickListener(view -> {
            fragment.onFuelCardClicked(view);
        });

        btnOtherPayments.setOnClickListener(view -> {
            fragment.onOtherPaymentClicked(view);
        });

        return rootView;
    }

    /**
     * Delegates to isAdded so the request can skip the callback once this fragment can no longer update
     * its views.
     */
    @Override
    public boolean canUpdateUi() {
        return isAdded();
    }

    /**
     * Sets up the action bar without back button and sets title to payment type.
     */
    @Override
    public void onStart() {
        // The host may still be null here, so the toolbar is only changed when it is set.
        super.onStart();
        if (this.host != null) {
            ((HostActivityCallbacks) this.host).setToolbarVisibility(View.GONE);
            ((HostActivityCallbacks) this.host).setToolbarTitle(this.getString(StringIds.payment_type_title));
        }
    }

    /**
     * Both request branches end here; the progress shown before the request is always hidden
     * first, even on error.
     */
    @Override
    public void onPaymentMethodResult(SessionPaymentResponse result, ApiResult error) {
        // Hide the progress bar
        ((RefuelHost) host).hideProgress();

        // Errors win over any result and leave the stored payment type and icons unchanged.
        if (error != null) {

            // The dialog button only dismisses the dialog
            final PaymentTypeFragment fragment = PaymentTypeFragment.this;

            // Create the pop up
            dialog = DialogFactory.createDialogWithTwoButtons(
                    host,
                    getResources().getString(StringIds.payment_error_title),
                    getResources().getString(StringIds.payment_error_message),
                    getResources().getString(StringIds.dialog_dismiss),
                    view -> {
                        // The dialog only dismisses; the user stays here and may tap again to
                        // retry.
                        fragment.dismissDialog(view);
                    },
                    null,
                    null);

            // A non-null result without success, or both arguments null, falls through with no
            // dialog and no navigation.
            dialog.show();

        } else if (result != null && result.getSuccess()) {
            // Payment type changed
            // Remove old stations from the cache
            PrefsUtils.putLongPref(
                    this.getContext(),
                    "last_stations_update",
                    0L
            );

            // Change the icons according to the response
            if (Objects.equals(result.getPaymentType(), "PSP")) {
                // The stored value follows the server's reply, not the button tapped: "PSP" maps
                // to OTHER_PAYMENT, anything else to fuel card.
                PrefsUtils.putStringPref(
                        this.getContext(),
                        "payment_type_value",
                        PaymentConfig.PaymentType.OTHER_PAYMENT.name()
                );

                // change the icons
                fuelCardIcon.setVisibility(View.GONE);
                // Icons are updated before navigating so they agree with the stored value if this
                // fragment is shown again.
                otherPaymentIcon.setVisibility(View.VISIBLE);
            } else {
                // Any payment type other than "PSP", including null, is treated as fuel card
                // payment.
                PrefsUtils.putStringPref(
                        this.getContext(),
                        "payment_type_value",
                        PaymentConfig.PaymentType.FUEL_CARD_PAYMENT.name()
                );

                // change the icons
                fuelCardIcon.setVisibility(View.VISIBLE);
                // Zeroing last_stations_update above marks cached stations as stale so the next
                // stations view reloads them for the new payment type.
                otherPaymentIcon.setVisibility(View.GONE);
            }

            // logged in will proceed to new stationsView
            StationsTabsFragment stationsTabsFragment = new StationsTabsFragment();
            // Assumes the host implements FragmentNavigator; replacing this fragment ends the
            // payment type flow.
            FragmentNavigator hostActivity = (FragmentNavigator) this.host;
            hostActivity.showFragment(stationsTabsFragment, "STATIONS_VIEW_TABS_FRAGMENT");
        }
    }
}
