/*
 * Shows the user's cards in a RecyclerView: online alias cards when the stored payment type is
 * OTHER_PAYMENT, otherwise fleet cards converted into FleetCard rows. Each action (load, add,
 * delete, set default) shows the host's progress indicator and sends a CardPaymentRequests call
 * with this fragment as the CardListView. The matching on… callback hides progress, shows an error
 * dialog on failure, and reloads the list on success. Adding a card runs insertAlias, then
 * onAliasInserted opens InsertAliasActivity for request code 2000, and onActivityResult sends
 * assertAlias with the returned token. The cached activity is cast to RefuelHost,
 * HostActivityCallbacks and FragmentNavigator, so the host must implement all three.
 */
package app.cards;

import app.api.CardPaymentRequests;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.HostActivityCallbacks;
import host.FragmentNavigator;
import host.RefuelHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvoto.mobile_terminal.activities.fragments.cards.InsertAliasActivity;

import java.util.ArrayList;
import java.util.Objects;

import app.stations.StationsTabsFragment;

import app.adapter.PaymentAdapter;

import app.helpers.PaymentConfig;
import app.helpers.DialogFactory;
import app.helpers.PrefsUtils;

import app.model.ApiResult;
import app.model.CardList;
import app.model.FleetCard;
import app.model.PaymentCard;
import app.model.RedirectResponse;
import app.model.SimpleResponse;

/**
 * Lists fleet or payment cards depending on the stored payment type, and handles add, delete,
 * activate and select.
 */
public class FleetCardFragment extends Fragment implements CardListView {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private Activity activity;
    private AlertDialog errorDialog;
    private AlertDialog optionsDialog;
    private AlertDialog defaultCardDialog;
    /**
     * Exposed through isSetDefaultFleetCard; true only when the arguments ask to set a default
     * card and did not come from a QR code.
     */
    private boolean defaultFleetCardSet = false;
    /**
     * Read from the arguments and reset to false in onDefaultCardSet.
     */
    private boolean setDefaultFleetCard;
    private boolean fromQrCode;
    private boolean isOtherPayment;
    private String fragmentName;
    private boolean backButtonEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Argument keys read below: set_default_fleet_card, from_qr_code, fragment_name,
        // enable_back_button and dialog_add_card.
        View view = inflater.inflate(LayoutIds.cardsFragment, container, false);
        Bundle bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            setDefaultFleetCard = bundle.getBoolean("set_default_fleet_card");
            fromQrCode = bundle.getBoolean("from_qr_code");
            fragmentName = bundle.getString("fragment_name");

            if (setDefaultFleetCard && !fromQrCode){
                defaultFleetCardSet = true;
            }

            backButtonEnabled = bundle.getBoolean("enable_back_button");

            // Clearing the arguments bundle makes a later onCreateView see it empty, so recreating
            // the view does not restart the add-card flow.
            if(bundle.getBoolean("dialog_add_card"))
            {
                startAddCard();
                bundle.clear();
            }
        }

        // A stored value equal to OTHER_PAYMENT selects online cards; any other value selects
        // fleet cards, which cannot be added from here.
        String paymentType = PrefsUtils.getStringPref(getContext(), "payment_type_value");
        isOtherPayment = paymentType.equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name());

        if(!isOtherPayment)
        {
            // Only the visibility depends on the mode; the click listener below is still attached
            // in both modes.
            View fab = view.findViewById(ViewIds.addCardButton);
            fab.setVisibility(View.GONE);
        }

        recyclerView = view.findViewById(ViewIds.cardList);
        emptyView = view.findViewById(ViewIds.emptyText);

        View fab = view.findViewById(ViewIds.addCardButton);
        fab.setOnClickListener(v -> onAddCardClick(v));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(ViewIds.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh(swipeRefreshLayout));

        loadCards();
        return view;
    }

    private void onAddCardClick(View v)
    {
        startAddCard();
    }

    private void onRefresh(SwipeRefreshLayout swipeRefreshLayout)
    {
        // The swipe spinner is stopped at once because loadCards shows the host's own progress
        // indicator for the request.
        swipeRefreshLayout.setRefreshing(false);
        loadCards();
    }
    
    private void startAddCard()
    {
        if(activity != null)
            ((RefuelHost) activity).showProgress();

        CardPaymentRequests.insertAlias(getContext(), this);
    }
    
    private void loadCards() {
        if(activity != null)
            ((RefuelHost) activity).showProgress();

        CardPaymentRequests.fetchCards(getContext(), this);
    }

    @Override
    public void onCardsLoaded(CardList cards, ApiResult response) {

        // Progress is hidden first so it does not stay on screen when a dialog or the empty view
        // is shown.
        if(activity != null)
            ((RefuelHost) activity).hideProgress();

        // A null list means the fetch failed; onCardListUpdated routes its failures here with null
        // as well.
        if (cards == null)
        {
            emptyView.setVisibility(View.VISIBLE);
            errorDialog = DialogFactory.createDialogWithTwoButtons(activity,
                    getResources().getString(StringIds.loadCardsErrorTitle),
                    getResources().getString(StringIds.loadCardsErrorMessage),
                    activity.getResources().getString(StringIds.ok), this::onDismissErrorDialog, null, null);
            errorDialog.show();
            return;
        }
        
        // Emptiness is checked on the list that belongs to the current mode, so an empty online
        // list in fleet mode is not reported.
        if((isOtherPayment && cards.getOnlineCards().size() == 0) || (!isOtherPayment && cards.getFleetCards().size() == 0) )
        {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A pool size of 0 for view type 0 means rows of that type are not kept for reuse.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);


        // The listener's onItemEdit asks to confirm deletion, and its onItemDelete makes the item
        // the default, as explained below.
        PaymentAdapter paymentAdapter = new PaymentAdapter(getContext(), new PaymentAdapter.OnPaymentActionListener() {
            @Override
            public void onItemEdit(FleetCard item)
            {
                // Only the confirm button deletes; both buttons dismiss through the shared
                // optionsDialog field.
                optionsDialog = DialogFactory.createDialogWithTwoButtons(activity,
                        getResources().getString(StringIds.deleteCardTitle),
                        getResources().getString(StringIds.deleteCardMessage),
                        getResources().getString(StringIds.delete), view -> onDeleteClick(item, view),
                        getResources().getString(StringIds.cancel), view ->  onCancelClick(view));

                optionsDialog.show();
            }
            @Override
            public void onItemDelete(FleetCard item)
            {
               // For other payment the action makes its alias the default; otherwise it makes the card the
               // default.
               if(isOtherPayment)
                activateCard(item);
               else{
                   selectCard(item);
               }
            }

            private void onDeleteClick(FleetCard item, View view)
            {
                optionsDialog.dismiss();
                deleteCard(item);
            }

            private void onCancelClick(View view)
            {
                optionsDialog.dismiss();
            }
        });

        ArrayList<FleetCard> fleetCards = new ArrayList<>();

        if(isOtherPayment)
        {
            // Online cards are used as returned; only fleet cards need converting.
            fleetCards = cards.getOnlineCards();
        }
        else
        {
            for (PaymentCard card: cards.getFleetCards())
            {
                String expDate = "";
                int expYear = 0;
                // The date is split by position: for "2027-09-30", expYear is 2027 and expDate is
                // "09". A null date leaves year 0 and an empty month.
                if (card.getExpiryDate() != null) {
                    expYear = Integer.parseInt(card.getExpiryDate().substring(0, 4));
                    expDate = card.getExpiryDate().substring(5,7);
                }

                boolean isDefault = card.isDefault();
                // Each default card writes its PIN and mileage flags to preferences, so if several
                // cards are marked default, the last one wins. ignore_pin_flag is the inverse of
                // the card's request-PIN setting.
                if (isDefault)
                {
                    boolean ignorePin = !card.getRequestPin();
                    boolean requestMileage = card.getRequestMileage();
                    PrefsUtils.putBooleanPref(getContext(), "ignore_pin_flag", ignorePin);
                    PrefsUtils.putBooleanPref(getContext(), "request_mileage", requestMileage);
                }

                // The licence plate is the title when present and non-empty; otherwise the card
                // number is used.
                String cardTitle = (card.getVehicleLicensePlate() != null && !card.getVehicleLicensePlate().isEmpty()) ? card.getVehicleLicensePlate() : card.getNumber();


                // The type tag "FLEETCARD" marks converted fleet cards. Only the guid, number,
                // title, expiry parts and default flag come from the card; the other slots stay
                // null.
                FleetCard fleetCard = new FleetCard(
                        card.getGuid(),
                        null,
                        null,
                        "FLEETCARD",
                        card.getNumber(),
                        cardTitle,
                        null,
                        expYear,
                        expDate,
                        null,
                        null,
                        null,

                        isDefault
                );

                fleetCards.add(fleetCard);
            }
        }

        paymentAdapter.setPayments(fleetCards);
        recyclerView.setAdapter(paymentAdapter);

        // The reminder appears in fleet mode after every successful, non-empty load until
        // onDefaultCardSet stores default_fleet_card_set.
        boolean hasFleetCard = PrefsUtils.getBooleanPref(getContext(), "default_fleet_card_set");

        if(!isOtherPayment && !hasFleetCard)
        {
            defaultCardDialog = DialogFactory.createDialogWithTwoButtons(activity,
                    getResources().getString(StringIds.defaultCardTitle),
                    getResources().getString(StringIds.defaultCardMessage),
                    activity.getResources().getString(StringIds.ok), this::onDismissDefaultDialog, null, null);
            defaultCardDialog.show();
        }
    }

    private void onDismissDefaultDialog(View view)
    {
        defaultCardDialog.dismiss();
    }

    private void onDismissErrorDialog(View view)
    {
      errorDialog.dismiss();
    }

    private void deleteCard(FleetCard card)
    {
        if(activity != null)
            ((RefuelHost) activity).showProgress();
        // Deletion and activation go by alias id, while selectCard uses the guid that converted
        // fleet cards carry.
        CardPaymentRequests.deleteAlias(getContext(), this, card.getAliasId());
    }

    private void activateCard(FleetCard card)
    {
        if(activity != null)
            ((RefuelHost) activity).showProgress();

        CardPaymentRequests.setDefaultAlias(getContext(), this, card.getAliasId());
    }
    
    private void selectCard(FleetCard card)
    {
        if(activity != null)
            ((RefuelHost) activity).showProgress();

        CardPaymentRequests.setCardDefault(getContext(), this, card.getGuid());
    }

    @Override
    public void onCardDeleted(SimpleResponse response, ApiResult apiResponse) {

        if(activity != null)
            ((RefuelHost) activity).hideProgress();

        // Only a success value of exactly "success" counts; a null response is treated as a
        // failure.
        if (response == null ||  !Objects.equals(response.getSuccess(), "success")) {
             // isAdded guards getResources, which throws on a fragment that is no longer attached.
             if(activity != null && isAdded())
            {
                errorDialog = DialogFactory.createDialogWithTwoButtons(activity,
                        getResources().getString(StringIds.cardActionErrorTitle),
                        getResources().getString(StringIds.cardActionErrorMessage),
                        activity.getResources().getString(StringIds.ok), this::onDismissDeleteErrorDialog, null, null);
                errorDialog.show();
            }
            return;
        }

        if (Objects.equals(response.getSuccess(), "success")) {
            loadCards();
        }
    }


    private void onDismissDeleteErrorDialog(View view)
    {
        errorDialog.dismiss();
    }

    private void onDismissSelectErrorDialog(View view)
    {
        errorDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2000 matches the startActivityForResult call in onAliasInserted.
        if (requestCode == 2000) {

            // This hides the progress that stayed on after a successful insertAlias, since
            // onAliasInserted does not hide it on that path.
            if(activity != null)
                ((RefuelHost) activity).hideProgress();


            // Only an OK result whose insert_status extra is "success" continues; a cancel or any
            // other status simply ends the flow.
            if (Activity.RESULT_OK == resultCode && data != null && Objects.equals(data.getStringExtra("insert_status"), "success")) {
                String token = data.getStringExtra("token");
                if(activity != null)
                    ((RefuelHost) activity).showProgress();
                // The last argument is true when the list has no adapter yet or no items, so the
                // server learns whether this is the first card.
                CardPaymentRequests.assertAlias(getContext(), this, token, recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0);
            }
        }
        // Reached for every request code, so other results still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns defaultFleetCardSet, which comes from the arguments, not setDefaultFleetCard.
     */
    public boolean isSetDefaultFleetCard() {
        return defaultFleetCardSet;
    }

    public boolean isFromQrCode() {
        return fromQrCode;
    }

    @Override
    public void onAliasInserted(RedirectResponse redirectResponse, ApiResult response) {

        // On failure, progress is hidden and the dialog is built only while a host is present and
        // the fragment is attached.
        if (redirectResponse == null || !Objects.equals(redirectResponse.getSuccess(), "success")) {
            if(activity != null)
            {
                ((RefuelHost) activity).hideProgress();

                if (isAdded())
                {
                    errorDialog = DialogFactory.createDialogWithTwoButtons(activity,
                        getResources().getString(StringIds.aliasErrorTitle),
                        getResources().getString(StringIds.aliasErrorMessage),
                        activity.getResources().getString(StringIds.ok), this::onDismissAliasDialog, null, null);
                    errorDialog.show();
                }
            }
            return;
        }

        if (Objects.equals(redirectResponse.getSuccess(), "success")) {
            String redirectUrl = redirectResponse.getRedirectUrl();
            Bundle args = new Bundle();
            // Token and redirect URL are passed as extras to the activity that completes the
            // insert.
            args.putSerializable("token", redirectResponse.getToken());
            args.putSerializable("redirect_url", redirectUrl);
            Intent angularIntent = new Intent(activity, InsertAliasActivity.class);
            angularIntent.putExtras(args);
            // Its result returns to onActivityResult under request code 2000.
            startActivityForResult(angularIntent, 2000);
        }
    }

    private void onDismissDeleteDialog(View view)
    {
        errorDialog.dismiss();
    }

    private void onDismissAliasDialog(View view)
    {
        errorDialog.dismiss();
    }

    @Override
    public void onCardUpdated(SimpleResponse response, ApiResult apiResult) {

        if(activity != null)
            ((RefuelHost) activity).hideProgress();

        // Success reloads the list; a null or failed response shows the generic card-action error.
        if (response != null && Objects.equals(response.getSuccess(), "success")) {
          if (Objects.equals(response.getSuccess(), "success")) {
            loadCards();
        }
    } else
        {
           if(activity != null && isAdded())
            {
                errorDialog = DialogFactory.createDialogWithTwoButtons(activity,
                        getResources().getString(StringIds.cardActionErrorTitle),
                        getResources().getString(StringIds.cardActionErrorMessage),
                        activity.getResources().getString(StringIds.ok), this::onDismissUpdateDialog, null, null);
                errorDialog.show();
                return;
            }
        }
    }

    @Override
    public void onCardListUpdated(ArrayList<FleetCard> fleetCards, ApiResult apiResult) {
        // fetchCards reports a failed request here: shown as a list that could not be loaded.
        onCardsLoaded(null, apiResult);
    }

    private void onDismissUpdateDialog(View view)
    {
        errorDialog.dismiss();
    }

    @Override
    public boolean isActive() {
        // Lets a request skip updating a fragment that is no longer attached to its activity.
        return isAdded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here, before onCreateView runs, so the progress calls there
        // already see it; the null checks elsewhere cover a missing host.
        activity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(activity != null)
        {
          // The toolbar is shown only when the arguments enabled the back button.
          int visibility = backButtonEnabled ? View.VISIBLE : View.GONE;
         ((HostActivityCallbacks) activity).setToolbarVisibility(visibility);
         ((HostActivityCallbacks) activity).setToolbarTitle(getString(StringIds.cardsTitle));
        }
    }

    @Override
    public void onCardAdded(ApiResult response) {

        if(activity != null)
            ((RefuelHost) activity).hideProgress();

        // A null ApiResult counts as a successful add and triggers a reload; any non-null result
        // shows the add-card error.
        if (response == null) {
            loadCards();
            return;
        }

        if(activity != null && isAdded())
        {
            errorDialog = DialogFactory.createDialogWithTwoButtons(activity,
                    getResources().getString(StringIds.addCardErrorTitle),
                    getResources().getString(StringIds.addCardErrorMessage),
                    activity.getResources().getString(StringIds.ok), this::onDismissDeleteDialog, null, null);
            errorDialog.show();
        }
    }

    @Override
    public void onDefaultCardSet(SimpleResponse response, ApiResult apiResponse) {

          if(activity != null)
            ((RefuelHost) activity).hideProgress();

        if (response == null ||  !Objects.equals(response.getSuccess(), "success")) {
          if(activity != null && isAdded())
            {
                errorDialog = DialogFactory.createDialogWithTwoButtons(activity,
                        getResources().getString(StringIds.cardActionErrorTitle),
                        getResources().getString(StringIds.cardActionErrorMessage),
                        activity.getResources().getString(StringIds.ok), this::onDismissSelectErrorDialog, null, null);
                errorDialog.show();
            }
        }
        else if (Objects.equals(response.getSuccess(), "success")) {
            loadCards();
            // After a successful default change, the fragment returns to the pump selection screen
            // if it was opened from there; otherwise it opens the stations tabs.
            if (fragmentName != null && fragmentName.equals("SELECT_PUMP_FRAGMENT"))
            {
                getParentFragmentManager().popBackStack();
            }else
              {
                ((FragmentNavigator) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
              }
        }
        // This runs after both outcomes, so even a failed attempt suppresses the later
        // default-card reminder.
        PrefsUtils.putBooleanPref(getContext(), "default_fleet_card_set", true);
        setDefaultFleetCard = false;
    }
}
