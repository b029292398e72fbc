package app.cardselect

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import host.FragmentNavigator
import host.HostActivityCallbacks
import host.RefuelHost
import app.adapter.PaymentAdapter
import app.adapter.PaymentAdapter.OnPaymentActionListener
import app.api.CardPaymentRequests
import app.cards.CardListView
import app.helpers.DialogFactory
import app.helpers.PaymentConfig
import app.helpers.PrefsUtils
import app.model.ApiResult
import app.model.CardList
import app.model.FleetCard
import app.model.RedirectResponse
import app.model.SimpleResponse
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.stations.StationsTabsFragment
import com.zenvoto.mobile_terminal.activities.fragments.cards.InsertAliasActivity
import java.util.ArrayList

/**
 * Cards fragment
 */
class CardSelectionFragment : Fragment(), CardListView {

    private var fromQrCode = false
    private var setDefaultFleetCard = false

    var shouldAutoSelect = false
        private set
    private var hostActivity: Activity? = null
    private var enableBackButton = false
    private var fragmentName: String? = null
    private var cardsRecyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var errorDialog: AlertDialog? = null
    private var otherPayment = false
    private var defaultCardDialog: AlertDialog? = null

    private var confirmDialog: AlertDialog? = null

    /**
     * Whether the back key may leave this screen: only when it was opened with its back button.
     */
    fun allowsBackNavigation(): Boolean = enableBackButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.fragment_cards, container, false)

        val arguments = arguments

        // An empty bundle is treated the same as no arguments, and every flag keeps its default of
        // false.
        if (arguments != null && !arguments.isEmpty) {
            setDefaultFleetCard = arguments.getBoolean("set_default_fleet_card")
            fromQrCode = arguments.getBoolean("from_qr_code")
            fragmentName = arguments.getString("fragment_name")
            // Auto-select applies only when a default fleet card is requested outside the QR-code
            // path.
            if (setDefaultFleetCard && !fromQrCode) {
                shouldAutoSelect = true
            }
            enableBackButton = arguments.getBoolean("enable_back_button")

            // When the bundle carries dialog_add_card it is cleared after being read, so a later
            // onCreateView with the same arguments finds it empty and skips this block.
            if (arguments.getBoolean("dialog_add_card")) {
                arguments.clear()
            }
        }

        // This compares the stored payment type against the enum name, so the pref must hold
        // exactly "OTHER_PAYMENT" for other-payment mode.
        otherPayment = PrefsUtils.getStringPref(requireContext(), "payment_type_value") ==
                PaymentConfig.PaymentType.OTHER_PAYMENT.name

        cardsRecyclerView = view.findViewById<View>(ViewIds.cards_recycler_view) as RecyclerView?
        emptyView = view.findViewById<View>(ViewIds.empty_cards_text) as TextView?

        val confirmPaymentSelectionBtn = view.findViewById<View>(ViewIds.confirm_btn) as Button?
        confirmPaymentSelectionBtn!!.setOnClickListener {
            val fragmentNameTemp = fragmentName
            // Confirming only acts when the fragment was opened with a name containing
            // "SELECT_PUMP_FRAGMENT"; otherwise the button does nothing.
            if (fragmentNameTemp != null && fragmentNameTemp.contains("SELECT_PUMP_FRAGMENT")) {
                PrefsUtils.putBooleanPref(hostActivity, "fleet_card_set", true)
                parentFragmentManager.popBackStack()
            }
        }

        val cancelButton = view.findViewById<View>(ViewIds.cancel_btn) as Button?
        cancelButton!!.setOnClickListener {
            (hostActivity as FragmentNavigator?)!!.showFragment(
                StationsTabsFragment(),
                "STATIONS_VIEW_TABS_FRAGMENT"
            )
        }

        // Load cards on fragment's creation
        loadCards()

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // hostActivity is set here before onCreateView runs, and the loading calls in loadCards depend on it
        // being set.
        hostActivity = activity
    }

    override fun onStart() {
        super.onStart()

        // Set the title of the activity and show or hide the back button
        hostActivity?.apply {
            (hostActivity as HostActivityCallbacks?)!!.setToolbarVisibility(
                if (enableBackButton) View.VISIBLE else View.GONE
            )
            (hostActivity as HostActivityCallbacks?)!!.setToolbarTitle(getString(StringIds.cards_title))
        }
    }

    // Dialog callbacks
    /**
     * Delete the selected card.
     *
     * @param card The selected card to be deleted.
     */
    private fun deleteCard(card: FleetCard) {
        // Show loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.showProgress() }

        // Send request to delete the card
        CardPaymentRequests.deleteAlias(requireContext(), this, card.guid!!)
    }

    /**
     * This method handles the interactions with the recyclerview i.e delete, edit actions.
     *
     *
     * It will display the appropriate confirm message and send the necessary requests.
     */
    private val itemActionListener: OnPaymentActionListener =
        object : OnPaymentActionListener {
            // Despite its name, the edit callback asks for confirmation and then calls deleteCard,
            // which sends deleteAlias.
            override fun onItemEdit(card: FleetCard) {
                val activity = hostActivity
                val title = resources.getString(StringIds.delete_card_title)
                val message = resources.getString(StringIds.delete_card_message)
                val positiveLabel = resources.getString(StringIds.confirm)
                // The dialog is dismissed before the request is sent, and deleteCard shows the
                // loading animation.
                val positiveButtonAction = OnClickListener { view ->
                    confirmDialog!!.dismiss()
                    deleteCard(card)
                }
                val negativeLabel = resources.getString(StringIds.cancel)
                val negativeButtonAction = OnClickListener { view -> confirmDialog!!.dismiss() }
                confirmDialog = DialogFactory.createDialogWithTwoButtons(
                    activity,
                    title,
                    message,
                    positiveLabel,
                    positiveButtonAction,
                    negativeLabel,
                    negativeButtonAction
                )
                confirmDialog!!.show()
            }

            // In other-payment mode a tap sets the card's guid as default alias. For registered
            // cards the request uses the card's alias instead.
            override fun onItemDelete(card: FleetCard) {
                if (otherPayment) { // Other payment
                    activateCard(card)
                } else { // Registered cards
                    setDefaultCard(card)
                }
            }
        }

    private fun activateCard(card: FleetCard) {
        // Show loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.showProgress() }

        // Send request to set the card as default
        CardPaymentRequests.setDefaultAlias(requireContext(), this, card.guid!!)
    }

    private fun setDefaultCard(card: FleetCard) {
        // Show loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.showProgress() }

        // Send request to set the card as default
        CardPaymentRequests.setCardDefault(requireContext(), this, card.guid!!)
    }
    // ------

    /**
     * Load all the cards.
     */
    private fun loadCards() {
        // Show loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.showProgress() }

        CardPaymentRequests.fetchCards(requireContext(), this)
    }
    /* APIs handler and callbacks */
    /**
     * Fetch card API callback.
     * If the data was successfully fetched, we display the cards in the recycler view.
     * If there is no data (cards), an appropriate error will be displayed.
     *
     * @param cardsResponse  The fetch card response wrapper class (the actual data).
     */
    override fun onCardsLoaded(cardsResponse: CardList?, errorResponse: ApiResult?) {
        // Hide loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.hideProgress() }

        // Preprocess the response to display the desired result (errors are also auto handled here)
        if (cardsResponse == null) {
            // Failure leaves the recycler view's visibility unchanged and shows the empty view
            // together with an error dialog.
            emptyView!!.visibility = View.VISIBLE
            val title = resources.getString(StringIds.load_cards_error_title)
            val message = resources.getString(StringIds.load_cards_error_message)
            errorDialog = DialogFactory.createDialogWithTwoButtons(
                hostActivity,
                title,
                message,
                hostActivity!!.resources.getString(StringIds.ok),
                OnClickListener { errorDialog!!.dismiss() },
                null,
                null
            )
            errorDialog!!.show()
            return
        }

        // Because && binds tighter than ||, this reads ((otherPayment && no fleet cards) ||
        // !otherPayment) && no cards, so the cards list must also be empty before the empty view
        // is shown. With otherPayment true, one fleet card and zero cards it still counts as
        // empty; with zero fleet cards and one card it shows the list.
        if ((otherPayment && cardsResponse.onlineCards!!.size == 0 || !otherPayment) && cardsResponse.fleetCards!!.size == 0) {
            emptyView!!.visibility = View.VISIBLE
            cardsRecyclerView!!.visibility = View.GONE
            return
        } else {
            emptyView!!.visibility = View.GONE
            cardsRecyclerView!!.visibility = View.VISIBLE
        }

        // Disable view recycling for the card items
        cardsRecyclerView!!.getRecycledViewPool().setMaxRecycledViews(0, 0)
        // The layout manager and adapter are rebuilt on each successful load, so the list always
        // matches the latest response.
        val layoutManager: LinearLayoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        cardsRecyclerView!!.layoutManager = layoutManager
        // setHasFixedSize assumes changes to the adapter's contents don't alter the RecyclerView's
        // own size.
        cardsRecyclerView!!.setHasFixedSize(true)
        val adapter = PaymentAdapter(requireContext(), itemActionListener)


        // In other-payment mode the response's fleet cards are shown as they are. Otherwise each
        // card is turned into a FleetCard of type "FLEETCARD".
        val fleetCards = ArrayList<FleetCard?>()
        if (otherPayment) {
            fleetCards.addAll(cardsResponse.onlineCards!!)
        } else {
            for (card in cardsResponse.fleetCards!!) {
                // When there is no expiry date, year 0 and an empty month are passed to the card
                // unchanged.
                var expiryYear = 0
                var expiryMonth = ""

                if (card.expiryDate != null) {
                    // Reads the year from the first four characters and the month from characters
                    // five and six, so the date must be at least seven characters long with the
                    // year first, for example "2027-09" giving year 2027 and month "09". A shorter
                    // string throws, and a non-numeric year throws on toInt.
                    expiryYear = card.expiryDate!!.substring(0, 4).toInt()
                    expiryMonth = card.expiryDate!!.substring(5, 7)
                }

                // Only default cards write the pin and mileage prefs. With several default cards
                // the last one in the list wins, and with none the prefs keep their earlier
                // values.
                if (card.isDefault) {
                    // The stored flag is the inverse of requestPin: a card that needs no PIN sets
                    // ignore_pin_flag to true.
                    val isAutoSelect = !card.requestPin
                    // requestMileage is nullable here and is forced non-null below, so a default
                    // card without it throws.
                    val isMileageRequested = card.requestMileage

                    PrefsUtils.putBooleanPref(requireContext(), "ignore_pin_flag", isAutoSelect)
                    PrefsUtils.putBooleanPref(
                        requireContext(),
                        "request_mileage",
                        isMileageRequested!!
                    )
                }

                // Shows the license plate when it is present and non-empty; otherwise the card
                // number stands in its place.
                var plate: String?
                if (card.vehicleLicensePlate != null && card.vehicleLicensePlate!!.length > 0) {
                    plate = card.vehicleLicensePlate
                } else {
                    plate = card.number
                }

                val fleetCard = FleetCard(
                    card.guid,
                    null,
                    null,
                    "FLEETCARD",
                    card.number,
                    plate,
                    null,
                    expiryYear,
                    expiryMonth,
                    null,
                    null,
                    null,
                    card.isDefault
                )
                fleetCards.add(fleetCard)
            }
        }

        // The payments are handed to the adapter before it is attached, so the first layout
        // already has the data.
        adapter.setPayments(fleetCards)
        cardsRecyclerView!!.adapter = adapter

        // The default-card notice appears only for registered cards, and only until
        // onDefaultCardSet has run once. That method sets the flag whether or not the request
        // succeeded.
        val isDefaultFleetCardSet = PrefsUtils.getBooleanPref(requireContext(), "default_fleet_card_set")
        if (!otherPayment && !isDefaultFleetCardSet) {
            val title = resources.getString(StringIds.default_card_title)
            val message = resources.getString(StringIds.default_card_message)
            defaultCardDialog = DialogFactory.createDialogWithTwoButtons(
                hostActivity,
                title,
                message,
                hostActivity!!.resources.getString(StringIds.ok),
                OnClickListener { defaultCardDialog!!.dismiss() },
                null,
                null
            )
            defaultCardDialog!!.show()
        }
    }
    // ------
    /* APIs handler and callbacks for other payment layer */
    /**
     * Add card API callback receiver for other payment.
     *
     * @param redirectResponse The add card response wrapper (the actual data).
     */
    override fun onAliasInserted(redirectResponse: RedirectResponse?, errorResponse: ApiResult?) {
        // Preprocess the response to display the desired result (errors are also auto handled here)
        if (redirectResponse == null || redirectResponse.success == null || redirectResponse.success != "success") {
            hostActivity?.apply {
                (hostActivity as RefuelHost?)!!.hideProgress()

                // The error dialog is created only when isAdded holds, the same check isActive
                // reports, so no dialog is shown when that is false.
                if (isAdded) {
                    val title = resources.getString(StringIds.add_card_error_title)
                    val message = resources.getString(StringIds.add_card_error_message)
                    errorDialog = DialogFactory.createDialogWithTwoButtons(
                        hostActivity,
                        title,
                        message,
                        hostActivity!!.resources.getString(StringIds.ok),
                        OnClickListener { errorDialog!!.dismiss() },
                        null,
                        null
                    )
                    errorDialog!!.show()
                }
            }

            return
        }

        val responseStatus = redirectResponse.success

        // Always true at this point, since every other value returns early above.
        if (responseStatus != null && responseStatus == "success") { // Success
            val bundle = Bundle()
            bundle.putSerializable("token", redirectResponse.token)
            bundle.putSerializable("redirect_url", redirectResponse.redirectUrl)

            val intent = Intent(hostActivity, InsertAliasActivity::class.java)
            intent.putExtras(bundle)

            // The result arrives in onActivityResult with request code 2000.
            startActivityForResult(intent, 2000)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2000 matches the request code used when InsertAliasActivity is started, so results from
        // other activities are passed on untouched.
        if (requestCode == 2000) {
            hostActivity?.let { (hostActivity as RefuelHost?)!!.hideProgress() }

            // Make sure the request was successful
            if (Activity.RESULT_OK == resultCode && data != null) {
                val insertAliasStatus = data.getStringExtra("insert_status")
                if (insertAliasStatus == "success") {
                    val token = data.getStringExtra("token")

                    hostActivity?.let { (hostActivity as RefuelHost?)!!.showProgress() }
                    CardPaymentRequests.assertAlias(
                        requireContext(),
                        this,
                        token,
                        cardsRecyclerView!!.adapter == null || cardsRecyclerView!!.adapter!!.itemCount == 0
                    )
                }
            }
        }
        // The super call runs for every request code, including 2000.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCardDeleted(response: SimpleResponse?, errorResponse: ApiResult?) {
        // Hide loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.hideProgress() }

        // Preprocess the response to display the desired result (errors are also auto handled here)
        if (response == null || response.success == null || response.success != "success") {
            hostActivity?.apply {
                if (isAdded) {
                    val title = resources.getString(StringIds.card_update_error_title)
                    val error = resources.getString(StringIds.card_update_error_message)
                    errorDialog = DialogFactory.createDialogWithTwoButtons(
                        hostActivity,
                        title,
                        error,
                        hostActivity!!.resources.getString(StringIds.ok),
                        OnClickListener { errorDialog!!.dismiss() },
                        null,
                        null
                    )
                    errorDialog!!.show()
                }
            }
            return
        }

        val removedAliasStatus = response.success

        // Always true here, because a non-"success" value returned earlier.
        if (removedAliasStatus != null && removedAliasStatus == "success") { // Success
            // A successful removal reloads the whole list instead of editing the adapter in place.
            loadCards()
        }
    }

    override fun onCardAdded(errorResponse: ApiResult?) {
        // Hide loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.hideProgress() }

        // A null error triggers a fresh loadCards rather than an error dialog, so a callback with
        // no details retries the fetch.
        if (errorResponse == null) {
            loadCards()
        } else {
            hostActivity?.apply {
                if (isAdded) {
                    val title = resources.getString(StringIds.fetch_cards_error_title)
                    val message = resources.getString(StringIds.fetch_cards_error_message)
                    errorDialog = DialogFactory.createDialogWithTwoButtons(
                        hostActivity,
                        title,
                        message,
                        hostActivity!!.resources.getString(StringIds.ok),
                        OnClickListener { errorDialog!!.dismiss() },
                        null,
                        null
                    )
                    errorDialog!!.show()
                }
            }
        }
    }

    override fun onDefaultCardSet(response: SimpleResponse?, errorResponse: ApiResult?) {
        // Hide loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.hideProgress() }

        // Preprocess the response to display the desired result (errors are also auto handled here)
        if (response == null || response.success == null || response.success != "success") {
            hostActivity?.apply {
                if (isAdded) {
                    val title = resources.getString(StringIds.card_update_error_title)
                    val error = resources.getString(StringIds.card_update_error_message)
                    errorDialog = DialogFactory.createDialogWithTwoButtons(
                        hostActivity,
                        title,
                        error,
                        hostActivity!!.resources.getString(StringIds.ok),
                        OnClickListener { errorDialog!!.dismiss() },
                        null,
                        null
                    )
                    errorDialog!!.show()
                }
            }
        } else {
            val defaulCardStatus = response.success

            // Always true in this branch, because the if above already rejected every
            // non-"success" value.
            if (defaulCardStatus != null && defaulCardStatus == "success") { // Success
                loadCards()
                // Marks a fleet card as chosen and then calls parentFragmentManager.popBackStack(), as the confirm button
                // does.
                PrefsUtils.putBooleanPref(hostActivity, "fleet_card_set", true)
                parentFragmentManager.popBackStack()
            }
        }

        // Runs after both success and failure, so a failed default-card request still stops the
        // notice from coming back.
        PrefsUtils.putBooleanPref(requireContext(), "default_fleet_card_set", true)
        setDefaultFleetCard = false
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    /**
     * The fragment does nothing with this callback; the cards arrive through onCardsLoaded
     * instead.
     */
    override fun onCardListUpdated(
        cardsResponse: java.util.ArrayList<FleetCard?>?,
        errorResponse: ApiResult?
    ) {
    }

    override fun onCardUpdated(response: SimpleResponse?, errorResponse: ApiResult?) {
        // Hide loading dialog
        hostActivity?.let { (hostActivity as RefuelHost?)!!.hideProgress() }

        // Preprocess the response to display the desired result (errors are also auto handled here)
        if (response == null || response.success == null || response.success != "success") {
            // Show error dialog and response
            hostActivity?.apply {
                if (isAdded) {
                    val title = resources.getString(StringIds.card_update_error_title)
                    val error = resources.getString(StringIds.card_update_error_message)
                    errorDialog = DialogFactory.createDialogWithTwoButtons(
                        hostActivity,
                        title,
                        error,
                        hostActivity!!.resources.getString(StringIds.ok),
                        OnClickListener { errorDialog!!.dismiss() },
                        null,
                        null
                    )
                    errorDialog!!.show()
                }
            }
        } else {
            val operationStatus = response.success

            if (operationStatus != null && operationStatus == "success") { // Success
                loadCards()
            }
        }
    }

    companion object {
    }
}
