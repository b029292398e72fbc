/*
 * Lets the user pick station-search filters (search method, radius, fuel product, charging) and
 * stores them in preferences through PrefsUtils before closing with a result. onCreate wires the
 * controls, starts a ProductsRequest and shows a touch-blocking loading overlay. Either
 * onProductsReceived or onProductsFailed then fills the fuel spinner, restores the stored fuel
 * choice and hides the overlay. A one-shot layout listener records the search panel's height and
 * restores the other controls from preferences. Every result is set with RESULT_CANCELED; callers
 * tell outcomes apart by the "filter_status" extra.
 */
package com.zenvoto.mobile_terminal.activities

import app.adapter.FuelSpinnerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import app.api.ProductsRequest
import app.model.FuelProduct as HFProduct
import app.binding.SettingsBinding
import app.helpers.DialogFactory
import app.helpers.PaymentConfig
import app.helpers.PrefsUtils
import app.helpers.ViewHeightAnimator
import org.json.JSONArray
import org.json.JSONException
import res.AnimRes
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.stations.ProductListener

/**
 * Implements ProductListener; isReady reports whether the screen is between onCreate and
 * onDestroy, using the alive flag.
 */
class FilterActivity : AppCompatActivity(), ProductListener {

    private lateinit var binding: SettingsBinding

    private lateinit var fuelTypeAdapter: FuelSpinnerAdapter
    private lateinit var fuelTypeSpinner: Spinner

    /**
     * Measured height of layoutTwo, taken in the first global layout pass and used as the target
     * height when the search panel expands; it is 0 until that pass runs.
     */
    private var layoutHeight = 0
    /**
     * True while the loading overlay is up; onBackPressed ignores back presses while it is set.
     */
    private var loading = false
    /**
     * Set only by applyFilters, so finishWithResult reports "filters_changed" only after the user
     * applied filters, and "close" otherwise.
     */
    private var filtersChanged = false
    private var alive = false
    private var otherPayment = false

    /**
     * Dialogs are kept in fields so their own button callbacks can dismiss them.
     */
    private var errorDialog : AlertDialog? = null
    private var gpsDialog: AlertDialog? = null

    override fun isReady(): Boolean {
        return alive
    }

    /**
     * Reverses showLoading by hiding the overlay and progress bar and clearing FLAG_NOT_TOUCHABLE;
     * both product callbacks end by calling it.
     */
    fun hideLoading() {
        loading = false

        if (binding.frameOne != null)
            binding.frameOne.visibility = View.INVISIBLE

        if (binding.progressBar != null)
            binding.progressBar.visibility = View.INVISIBLE

        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    fun showLoading() {
        loading = true

        if (binding.frameOne != null)
            binding.frameOne.visibility = View.VISIBLE

        if (binding.progressBar != null)
            binding.progressBar.visibility = View.VISIBLE

        // block touches while loading
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must be inflated and set as content before any listener below touches its
        // views.
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        alive = true

        binding.subtitleView.setOnClickListener {
            finishWithResult()
        }

        binding.textFive.setOnClickListener {
            applyFilters()
        }

        binding.button.setOnClickListener {
            resetFilters()
        }

        binding.seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                binding.textFour.text = "$progress km"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // The !! makes onCreate fail at once if the layout has no view with this id.
        fuelTypeSpinner = findViewById<Spinner>(ViewIds.fuel_type_spinner)!!
        fuelTypeAdapter = FuelSpinnerAdapter(this, LayoutIds.fuel_type_spinner_item)

        fuelTypeSpinner.adapter = fuelTypeAdapter

        // With default filtering, user-location search starts at 300 km; updateSearchUi later
        // skips loading the stored radius while this flag is set, so the 300 km stays.
        if (PrefsUtils.getBooleanPref(this, "is_default_filtering")) {
            setSearchMethod(binding.frameThree)
            binding.frameThree.visibility = View.VISIBLE
            binding.frameThree.isClickable = true
            binding.textFour.text = "300 km"
            binding.seekBar.progress = 300
        }

        // Runs after the first layout, so layoutTwo has a real height to record before any
        // collapse; the listener removes itself at the end so later layout passes do not reset the
        // controls again.
        binding.layoutTwo.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutHeight = binding.layoutTwo.height

                updateSearchUi()

                // if charging stations are available
                if (PrefsUtils.getBooleanPref(this@FilterActivity, "charging_stations_available")) {
                    binding.titleView.visibility = View.VISIBLE
                    binding.containerLayout.visibility = View.VISIBLE
                } else {
                    binding.titleView.visibility = View.GONE
                    binding.containerLayout.visibility = View.GONE
                    // When charging stations are unavailable, the stored active flag is cleared as
                    // well, so a charging filter from earlier is not kept in preferences.
                    PrefsUtils.putBooleanPref(this@FilterActivity, "charging_stations_active", false)
                }

                binding.layoutTwo.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // User-location search can be tapped only when both stored coordinates are non-empty.
        binding.frameThree.isClickable = !(TextUtils.isEmpty(PrefsUtils.getStringPref(this, "user_latitude")) ||
                TextUtils.isEmpty(PrefsUtils.getStringPref(this, "user_longitude")))

        // read payment type value
        otherPayment = PrefsUtils.getStringPref(applicationContext,
                "payment_type_value") == PaymentConfig.PaymentType.OTHER_PAYMENT.name

        // fetch fuel products
        ProductsRequest(this, this).fetchProducts()

        // The overlay blocks all touches until a product callback calls hideLoading.
        showLoading()
    }

    /**
     * Back is ignored while loading; otherwise it closes with the same result as the close button.
     */
    override fun onBackPressed() {
        if (!loading) finishWithResult()
    }

    /**
     * Builds the spinner list with a "no_selection" placeholder at index 0, followed by one
     * product per JSON object. For example, an array of 2 objects gives 3 entries. Any missing key
     * or non-array input throws JSONException, which is handled as a "json_exception" failure.
     */
    override fun onProductsReceived(productsString : String) {

        try {
            val productsArray = JSONArray(productsString)
            val products = ArrayList<HFProduct?>()

            var product = HFProduct(
                "", getString(StringIds.no_selection_label),
                "no_selection",
                "",
                "",
                ""
            )
            products.add(product)

            // Each object must have all five keys, and each is read as a string; the sixth
            // constructor argument is always empty.
            for (i in 0 until productsArray.length()) {

                val obj = productsArray.getJSONObject(i)
                val guid = obj.getString("Guid")
                val additionalProductText = obj.getString("AdditionalProductText")
                val productCode = obj.getString("ProductCode")
                val unitMeasure = obj.getString("UnitMeasure")
                val unitPrice = obj.getString("UnitPrice")

                product = HFProduct (
                    guid, additionalProductText, productCode, unitMeasure, unitPrice, ""
                )
                products.add(product)
            }

            fuelTypeAdapter.setFuelTypes(products)

            // Selection runs after setFuelTypes so that the position refers to the new list.
            selectFuelType(fuelTypeAdapter, fuelTypeSpinner)

            hideLoading()

        } catch (e: JSONException) {
            e.printStackTrace()

            onProductsFailed("json_exception")
        }
    }

    /**
     * On failure the spinner still gets the placeholder entry, so applyFilters always has a
     * selected product to read.
     */
    override fun onProductsFailed(errorMessage: String) {
        // setup spinner with only the no selection entry
        val products = ArrayList<HFProduct?>()

        var product = HFProduct(
            "", getString(StringIds.no_selection_label),
            "no_selection",
            "",
            "",
            ""
        )
        products.add(product)
        fuelTypeAdapter.setFuelTypes(products)

        selectFuelType(fuelTypeAdapter, fuelTypeSpinner)

        var message = "";
        var finishActivity = false

        // Matching uses substrings, and the first matching branch wins. For example,
        // "json_exception" from onProductsReceived picks json_error_text, and any message without
        // either marker gets the generic body.
        when {
            errorMessage.contains("authorization_error") -> {
                message = ""
                finishActivity = true
            }
            errorMessage.contains("json_exception") -> {
                message = getString(StringIds.json_error_text)
            }
            else -> {
                message = getString(StringIds.fail_to_retrieve_products_body)
            }
        }

        // An authorization error closes the screen with "session_expired" in place of the usual
        // close status.
        if (finishActivity) {
            val intent = Intent()
            intent.putExtra("filter_status", "session_expired")
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
            overridePendingTransition(AnimRes.close_enter, AnimRes.close_exit)
        }

        // The dialog has a single OK button; the second button's label and action are passed as
        // null.
        errorDialog = DialogFactory.createDialogWithTwoButtons(this, getString(StringIds.fail_to_retrieve_products_title), message,
                getString(StringIds.ok_label), {
                    errorDialog?.dismiss()
                }, null, null)

        errorDialog?.show()

        hideLoading()
    }

    override fun onDestroy() {
        super.onDestroy()
        alive = false
    }

    /**
     * Resets only the controls on screen. The one preference written here is pace_stations; the
     * other filter preferences keep their values until applyFilters runs.
     */
    @SuppressLint("SetTextI18n")
    private fun resetFilters() {
        // Reset search method
        setSearchMethod(binding.frameThree)

        // Reset search radius
        binding.seekBar.progress = 300
        binding.textFour.text = "300 km"

        // Reset fuel
        binding.spinner.setSelection(0)

        // Reset charging
        binding.switchFirst.isChecked = false

        // Reset pace search
        PrefsUtils.putBooleanPref(this,"pace_stations", false)
    }

    /**
     * Clears default filtering and then stores every filter. If neither search switch is checked,
     * the search method and radius preferences are left as they were. All-stations search stores a
     * radius of 0.
     */
    private fun applyFilters() {

        PrefsUtils.putBooleanPref(this, "is_default_filtering", false)

        if (binding.switchFour.isChecked) {

            // First Filter
            PrefsUtils.putStringPref(this, "filter_search_method", "all_stations_search")
            PrefsUtils.removePref(this, "other_location")
            PrefsUtils.putIntPref(this, "radius_search_value", 0)

        } else if (binding.switchThird.isChecked) {

            //Second Filter
            PrefsUtils.putStringPref(this, "filter_search_method", "user_loc_stations_search")
            PrefsUtils.removePref(this, "other_location")
            PrefsUtils.putIntPref(this, "radius_search_value", binding.seekBar.progress)
        }


        // Third Filter
        val product = binding.spinner.selectedItem as HFProduct
        PrefsUtils.putStringPref(this, "fuel_type_search_value", product.productCode)

        // Fourth Filter
        binding.switchFirst.isChecked
        // The switch is read when Apply is tapped; the radius bound set by the switch listener is
        // not stored separately.
        PrefsUtils.putBooleanPref(this, "charging_stations_active",
                binding.switchFirst.isChecked)

        filtersChanged = true
        finishWithResult()
    }

    /**
     * Shared exit path for the close button, back press and applyFilters.
     */
    private fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("filter_status",
                if (filtersChanged) "filters_changed" else "close")
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
        overridePendingTransition(AnimRes.close_enter, AnimRes.close_exit)
    }

    @SuppressLint("SetTextI18n")
    private fun updateSearchUi() {

        val search = if (PrefsUtils.getStringPref(this,
                        "filter_search_method") == "all_stations_search") "all_stations_search" else null

        when {
            search != null -> {
                setSearchMethod(binding.frameFour)

            }
            PrefsUtils.getStringPref(this, "filter_search_method") == "user_loc_stations_search" -> {

                if (!TextUtils.isEmpty(PrefsUtils.getStringPref(this,"user_latitude")) &&
                        !TextUtils.isEmpty(PrefsUtils.getStringPref(this, "user_longitude"))) {

                    setSearchMethod(binding.frameThree)

                    binding.frameThree.visibility = View.VISIBLE
                    binding.frameThree.isClickable = true

                } else {
                    setSearchMethod(binding.frameFour)

                    binding.frameThree.visibility = View.GONE
                    binding.frameThree.isClickable = false

                    // Rewriting the preference keeps the stored method consistent with what is
                    // shown.
                    PrefsUtils.putStringPref(this, "filter_search_method", "all_stations_search")
                }
            }

            else -> {
                setSearchMethod(binding.frameThree)
            }
        }

        // Update search radius; with default filtering the 300 km set in onCreate stays
        if (!PrefsUtils.getBooleanPref(this, "is_default_filtering")) {
            // The seek bar's text label is set directly because the change listener would also do
            // it.
            binding.seekBar.progress = PrefsUtils.getIntPref(this, "radius_search_value")
            binding.textFour.text = "${PrefsUtils.getIntPref(this,"radius_search_value")} km"
        }

        // Update charging; while charging stations are unavailable the switch stays off, so the
        // seek bar keeps its 1000 km max and the stored radius
        binding.switchFirst.isChecked = PrefsUtils.getBooleanPref(this,
                "charging_stations_active") && PrefsUtils.getBooleanPref(this, "charging_stations_available")

        // Set max value based on charging switch value
        binding.seekBar.max = if (binding.switchFirst.isChecked) 500 else 1000

        // Handle charging value switch change
        binding.switchFirst.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.seekBar.max = 500

                // Turning charging on caps the radius and jumps it to 50 km. Turning it off only
                // raises the cap and keeps the current progress.
                binding.textFour.text = "50 km"
                binding.seekBar.progress = 50
            } else {
                binding.seekBar.max = 1000
            }
        }
    }

    /**
     * Chooses the search method by view id. frameThree selects user-location search, enables the
     * charging switch and expands the panel. frameFour selects all-stations search, unchecks and
     * disables charging, and collapses the panel. Any other id checks switchFour, unchecks
     * switchSecond and collapses the panel.
     */
    fun setSearchMethod(v: View) {
        when (v.id) {
            binding.frameThree.id -> {
                binding.switchFour.isChecked = false
                binding.switchThird.isChecked = true
                binding.switchFirst.isEnabled = true
                toggleSearchPanel(true)
            }
            binding.frameFour.id -> {
                binding.switchFour.isChecked = true
                binding.switchThird.isChecked = false
                binding.switchFirst.isChecked = false
                binding.switchFirst.isEnabled = false
                toggleSearchPanel(false)
            }
            else -> {
                binding.switchFour.isChecked = true
                binding.switchSecond.isChecked = false
                toggleSearchPanel(false)
            }
        }
    }

    /**
     * Animates only when the visibility differs from the requested state, so repeated calls do
     * nothing. Expanding grows the panel from 1 px to layoutHeight.
     */
    private fun toggleSearchPanel(active: Boolean) {
        when {
            active && binding.layoutTwo.visibility == View.GONE ->
                ViewHeightAnimator.expandView(binding.layoutTwo, 1, layoutHeight)
            !active && binding.layoutTwo.visibility == View.VISIBLE ->
                ViewHeightAnimator.animateHeight(binding.layoutTwo, 0)
        }
    }

    /**
     * Toggles switchSecond for frameTwo only. Turning it on requires the GPS provider to be
     * enabled; if it is not, a dialog offers location settings and the switch stays off. Turning
     * it off needs no check.
     */
    fun setPaceSearch(view: View) {
        when (view.id) {
            binding.frameTwo.id -> {

                if (!binding.switchSecond.isChecked) {

                    val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    var gpsEnabled = false

                    // Any exception from the provider query leaves gpsEnabled false, which is
                    // handled like GPS being disabled.
                    try {
                        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    } catch (ex: Exception) {}

                    val gpsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

                    if (!gpsEnabled) {
                        val message = "In order to retrieve location mandatory stations, " +
                                "Location needs to be enabled"
                        gpsDialog = DialogFactory.createDialogWithTwoButtons(
                                this@FilterActivity,
                                "Require GPS Access",
                                message,
                                getString(StringIds.settings_label),
                                {
                                    gpsDialog?.dismiss()
                                    startActivity(gpsIntent)
                                },
                                getString(StringIds.cancel_label),
                                {
                                    gpsDialog?.dismiss()
                                })

                        gpsDialog?.show()
                        return
                    }
                }

                if (!binding.switchSecond.isChecked)
                    binding.switchSecond.isChecked = true
                else {
                    binding.switchSecond.isChecked = false
                }
            }
        }
    }

    /**
     * Looks up the stored fuel code in the adapter. A position above -1 is selected; any other
     * result falls back to index 0, the placeholder.
     */
    private fun selectFuelType(fuelTypeSpinnerAdapter: FuelSpinnerAdapter,
                               fuelTypeSpinner: Spinner) {

        // select fuel type entered in the filtering settings
        val position = fuelTypeSpinnerAdapter
            .positionOfCode(
                PrefsUtils
                    .getStringPref(
                        this,
                        "fuel_type_search_value"
                    )
            )
        fuelTypeSpinner.setSelection(if (position > -1) position else 0)
    }
}
