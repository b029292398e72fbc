/*
 * Lets the user pick a product from the selected pump's product list, then drives what follows
 * through callbacks on this fragment. A tap reserves the pump through StationActions. On success
 * the fragment either starts card authorization through AuthorizeApi or pushes a vehicle, PIN or
 * mileage screen. A payment redirect opens SaferPayActivity, and its result resumes authorization
 * with the product guid saved at tap time; onTransactionStarted then shows the refuel status
 * screen. A companion flag shared by all instances keeps callbacks that reach a destroyed fragment
 * from navigating.
 */
package app.cardselect

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.zenvoto.mobile_terminal.R
import host.FragmentNavigator
import host.RefuelHost
import app.adapter.ProductAdapter
import app.api.AuthorizeApi
import app.api.StationActions
import app.binding.ItemsLayoutBinding
import app.helpers.DialogFactory
import app.helpers.ErrorMessages
import app.helpers.PrefsUtils
import app.mileage.RefuelFragment as MileageFragment
import app.model.FuelProduct
import app.model.FuelPump
import app.model.GasStation
import app.pincode.RefuelFragment as PinCodeFragment
import app.pincode.RefuelEvents
import app.refuel.RefuelStatusFragment
import app.fueling.ui.VehicleSelectFragment
import com.google.gson.Gson
import com.zenvoto.mobile_terminal.activities.SaferPayActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the click handler for ProductAdapter and as the callback target given to both
 * StationActions and AuthorizeApi, so every reply from those services lands in the overrides of
 * this class.
 */
class WashProductFragment : Fragment(), ItemClickHandler, RefuelCallback,
    RefuelEvents {
    private lateinit var binding: ItemsLayoutBinding
    private var lastClickTime: Long = 0
    /**
     * Set on each product tap and read later by authorization and by the bundle for the next
     * screen; it stays empty until the first tap.
     */
    private var productGuid = ""
    private var paymentInProgress = false
    private var transactionStarted = false
    /**
     * Decides in onReserveSuccess whether a follow-up screen is pushed; cleared again on errors
     * and on a payment result.
     */
    private var pendingNavigation = false
    /**
     * Read once in onViewCreated from preferences; together with the next flag it decides whether
     * authorization starts right after reservation.
     */
    private var ignorePinFlag = false
    private var isCarEWalletUser = false

    private lateinit var reservePumpService: StationActions
    private lateinit var authorizeCard: AuthorizeApi
    private lateinit var selectedPump: FuelPump
    private lateinit var selectedStation: GasStation
    /**
     * Taken from the "pre_amount_selected" argument, which gives 0 when absent, and sent with each
     * reservation.
     */
    private var preAmount = 0

    /**
     * Assigned just before each dialog is shown, so the dismiss helpers only run after assignment,
     * from that dialog's button.
     */
    private lateinit var alertDialogFailReservePump: AlertDialog
    private lateinit var alertDialogFailedAuthCard: AlertDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets the shared flag so this new instance may navigate even after an earlier instance
        // was destroyed.
        finished = false

        // Arguments are required: a missing bundle throws here, and both serializable entries must
        // be present with the expected types or the casts fail.
        val args = arguments!!
        selectedPump = args.getSerializable("selected_pump") as FuelPump
        selectedStation = args.getSerializable("selected_station") as GasStation
        preAmount = args.getInt("pre_amount_selected")
        ignorePinFlag = PrefsUtils.getBooleanPref(context, "ignore_pin_flag")
        isCarEWalletUser = PrefsUtils.getBooleanPref(context, "is_car_e_wallet_user")

        // Both services get this fragment as their callback target, so their results come back to
        // the overrides below.
        reservePumpService = StationActions(this, context)
        authorizeCard = AuthorizeApi(this, context)

        val adapter = ProductAdapter(
            selectedPump.products, this, selectedPump
        )
        binding.itemsList.apply {
            this.adapter = adapter
            // A span count of 1 lays the grid out as a single column.
            layoutManager = GridLayoutManager(activity, 1)
            setHasFixedSize(false)
            this.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // onCreateView runs before onViewCreated, so binding is set before onViewCreated uses it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_select_product, container, false)
        return binding.root
    }

    override fun onItemClick(selectedProduct: FuelProduct) {
        // Stored before the debounce check in reservePump, so the most recently tapped guid is the
        // one later callbacks use.
        productGuid = selectedProduct.guid
        reservePump()
    }

    private fun reservePump() {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
        // For example, taps at 5000 ms and 5600 ms: the second returns early because 600 is below
        // 1000, and lastClickTime stays 5000.
        lastClickTime = SystemClock.elapsedRealtime()

        if (activity != null) {
            (activity as RefuelHost).showProgress()
        }
        val gson = Gson()
        val jsonPump = gson.toJson(selectedPump)
        // The pump is saved as JSON under "selected_pump" before reserving; onReserveSuccess and
        // onPaymentRedirect rewrite the same key.
        PrefsUtils.putStringPref(context, "selected_pump", jsonPump)
        reservePumpService.reservePump(selectedStation, preAmount, selectedPump)
    }

    /**
     * When isError is true, error is a ready message shown as is; when false, error is JSON whose
     * "Code" picks the message. Both parameters are force-unwrapped, so a null throws.
     */
    override fun showError(error: String?, isError: Boolean?) {
        if (activity != null && isAdded) {
            pendingNavigation = false
            paymentInProgress = false

            val errorContext = activity!!
            var errorTitle = errorContext.resources.getText(R.string.title_fail_reserve_pump).toString()
            val errorMessage: String

            if (isError!!) {
                errorMessage = error!!
            } else {
                // The value stays -999 when the JSON does not parse or lacks "Code", and -999 is
                // then passed to ErrorMessages.
                var errorCode = -999
                try {
                    val errorObj = JSONObject(error)
                    errorCode = errorObj.getInt("Code")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // For example, {"Code":1020} keeps the message from ErrorMessages but swaps the
                // title for the aborted-transaction one.
                if (errorCode == 1020) {
                    errorTitle = resources.getString(R.string.transaction_aborted_title)
                }
                errorMessage = ErrorMessages.getErrorMessage(errorCode, context)
            }

            if (activity != null) {
                alertDialogFailReservePump = DialogFactory.createDialogWithTwoButtons(
                    errorContext, errorTitle, errorMessage,
                    errorContext.resources.getString(R.string.ok),
                    { dismissReservePumpDialog(it) }, null, null
                )
                alertDialogFailReservePump.show()
            }
        }
        // Progress is hidden whenever an activity exists, even when the fragment is not added and
        // no dialog was shown.
        if (activity != null) {
            (activity as RefuelHost).hideProgress()
        }
    }

    override fun onTransactionResult(error: String?, isError: Boolean?) {
        if (activity != null && isAdded) {
            // The aborted-transaction title is the default here, the reverse of showError.
            var errorTitle = resources.getString(R.string.transaction_aborted_title)
            val errorMessage: String

            if (isError!!) {
                errorMessage = error!!
            } else {
                var errorCode = -999
                try {
                    val errorObj = JSONObject(error)
                    errorCode = errorObj.getInt("Code")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // For example, {"Code":117} or {"Code":1017} switches the title to the
                // card-authorization failure; any other code keeps the aborted title.
                if (errorCode == 117 || errorCode == 1017) {
                    errorTitle = resources.getString(R.string.title_fail_authorize_card)
                }
                errorMessage = ErrorMessages.getErrorMessage(errorCode, context)
            }

            if (activity != null) {
                val errorContext = activity!!
                alertDialogFailedAuthCard = DialogFactory.createDialogWithTwoButtons(
                    activity, errorTitle, errorMessage,
                    errorContext.resources.getString(R.string.ok),
                    { dismissFailedAuthDialog(it) }, null, null
                )
                alertDialogFailedAuthCard.show()
            }
        }
        if (activity != null) {
            (activity as RefuelHost).hideProgress()
        }
    }

    /**
     * The parameters shadow the fields of the same names, so the bundle and JSON below use the
     * values from this callback. Authorization starts directly when the PIN is ignored and no
     * mileage is requested, or for any car e-wallet user. For example, ignorePinFlag true with
     * requestMileage true, for a user who is not on the car e-wallet, leads to a screen.
     */
    override fun onReserveSuccess(selectedStation: GasStation?, selectedPump: FuelPump?, requestMileage: Boolean) {
        if ((ignorePinFlag && !requestMileage) || isCarEWalletUser) {
            pendingNavigation = false
            startCardAuthorization(productGuid)
        } else {
            pendingNavigation = true
        }

        // pendingNavigation is set by the else branch above and cleared by the direct one, so when
        // card authorization was started directly, no PIN, mileage or vehicle screen is pushed.
        if (pendingNavigation && !finished && activity != null) {
            (activity as RefuelHost).hideProgress()

            var nextFragment: Fragment
            var tag: String
            val bundle = Bundle().apply {
                putSerializable("selected_station", selectedStation)
                putSerializable("selected_pump", selectedPump)
                putSerializable("request_mileage", requestMileage)
                putString("product_guid", productGuid)
            }

            val mGson = Gson()
            val mJsonPump = mGson.toJson(selectedPump)
            PrefsUtils.putStringPref(context, "selected_pump", mJsonPump)

            // The LNG check comes first, so an LNG pump shows vehicle selection even when mileage
            // is requested. A null pump from the callback throws here.
            if (selectedPump!!.pumpIdentifier == "LNG") {
                nextFragment = VehicleSelectFragment()
                nextFragment.arguments = bundle
                tag = "SELECT_VEHICLE_FRAGMENT"
            } else if (!requestMileage) {
                nextFragment = PinCodeFragment()
                nextFragment.setArguments(bundle)
                tag = "PIN_CODE_FRAGMENT"
            } else {
                nextFragment = MileageFragment()
                nextFragment.arguments = bundle
                tag = "MILEAGE_FRAGMENT"
            }
            (activity as FragmentNavigator).showFragment(nextFragment, tag)
        }
    }

    /**
     * Only a RESULT_CANCELED result that carries data is acted on. Any other result code, or any
     * status other than "success" or "cancel", does nothing beyond clearing pendingNavigation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 8602 must match the request code passed to startActivityForResult in onPaymentRedirect.
        if (requestCode == 8602) {
            pendingNavigation = false
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                when (data.getStringExtra("payment_status")) {
                    "success" -> {
                        paymentInProgress = false
                        transactionStarted = true
                        if (activity != null) {
                            (activity as RefuelHost).showProgress()
                        }
                        // Resumes authorization with the guid stored at tap time, which survives
                        // because this same fragment instance receives the result.
                        authorizeCard.authorize(null, -999, false, productGuid)
                    }
                    "cancel" -> {
                        // Without a fragment manager nothing is removed.
                        val fm = fragmentManager ?: return
                        fm.findFragmentById(R.id.overlay_container)?.let {
                            // commitAllowingStateLoss avoids the exception a plain commit throws
                            // once state has been saved.
                            fm.beginTransaction().remove(it).commitAllowingStateLoss()
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onFavoriteUpdated() { }
    /**
     * Both readiness checks report only whether the fragment is added.
     */
    override fun isReady(): Boolean = isAdded
    override fun onSuccessMessage(status: String?) { }
    override fun canUpdateUi(): Boolean = isAdded

    /**
     * The transaction guid is persisted only when writeToSP is true.
     */
    override fun onTransactionStarted(transactionGuid: String?, writeToSP: Boolean) {
        val station = selectedStation
        val pump = selectedPump
        paymentInProgress = true
        transactionStarted = true

        if (writeToSP) {
            PrefsUtils.putStringPref(context, "m_transaction_guid", transactionGuid)
        }

        if (activity != null) {
            (activity as RefuelHost).hideProgress()
        }

        // A destroyed fragment can still receive this callback; committing a transaction from it
        // would replace the screen the user has since moved to. Once a new instance has reset the
        // shared flag, the old one is told apart by its missing activity.
        if (!finished && activity != null) {
            val bundle = Bundle().apply {
                putSerializable("selected_station", station)
                putSerializable("selected_pump", pump)
                putString("transactionGuid", transactionGuid)
            }

            val statusFragment = RefuelStatusFragment().apply { arguments = bundle }

            // The status screen replaces the container and goes on the back stack, so pressing
            // back returns to this screen.
            activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fragment_enter, R.anim.fragment_exit,
                    R.anim.fragment_pop_enter, R.anim.fragment_pop_exit
                )
                .replace(R.id.container, statusFragment, "REFUELLING_FRAGMENT")
                .addToBackStack(null)
                .commit()

            transactionStarted = false
            paymentInProgress = false
        }
    }

    override fun onPaymentRedirect(selectedStation: GasStation?, selectedPump: FuelPump?, authToken: String?, redirectUrl: String?) {
        // Without an activity nothing happens, not even hiding progress.
        if (activity != null) {
            (activity as RefuelHost).hideProgress()
            val bundle = Bundle().apply {
                putSerializable("selected_station", selectedStation)
                putSerializable("selected_pump", selectedPump)
                // The token and URL travel to SaferPayActivity as intent extras.
                putSerializable("saferpay_token", authToken)
                putSerializable("redirect_url", redirectUrl)
            }

            val saferPayGson = Gson()
            val saferPayJsonPump = saferPayGson.toJson(selectedPump)
            PrefsUtils.putStringPref(context, "selected_pump", saferPayJsonPump)

            val intent = Intent(activity, SaferPayActivity::class.java).apply { putExtras(bundle) }
            // Request code 8602 is the value onActivityResult checks to route the payment result.
            startActivityForResult(intent, 8602)
            activity!!.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        finished = true
    }

    private fun dismissReservePumpDialog(v: View) = alertDialogFailReservePump.dismiss()
    private fun dismissFailedAuthDialog(v: View) = alertDialogFailedAuthCard.dismiss()

    /**
     * Called only from the direct path in onReserveSuccess. Its arguments differ from the null and
     * -999 passed after a successful payment redirect.
     */
    private fun startCardAuthorization(productGuid: String) {
        authorizeCard.authorize("", -1, false, productGuid)
    }

    companion object {
        // Set once a fragment is destroyed; blocks navigation from late callbacks
        private var finished: Boolean = false
        /**
         * Returned by tag() so callers can refer to this fragment by a fixed name.
         */
        private var TAG = "SELECT_WASH_PRODUCT_FRAGMENT"
        fun tag(): String {
            return TAG
        }
    }
}
