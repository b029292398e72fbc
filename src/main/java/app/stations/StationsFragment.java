/*
 * Finds the device position, lists the stations around it, and moves a chosen station on to pump
 * selection, a PPOI check or an indoor reservation that opens the QR payment screen. Location runs
 * as a chain: a GoogleApiClient connection calls onConnected, which checks network, GPS and
 * permission before requestLocationUpdates. A fix that is accurate enough is stored in
 * onLocationChanged and starts searchNearbyStations. Answers return through the view callbacks
 * into loadStations and onProductStations, which fill the adapter and the StationsViewModel cache,
 * then load payment cards. Static flags and preference keys carry the search and payment state
 * across pauses.
 */
package app.stations;

import app.api.CardPaymentRequests;
import app.api.ChargingApi;
import app.api.DeviceSubscription;
import app.api.ReservationApi;
import app.api.StationApi;

import app.viewmodel.ChargingViewModel;
import viewmodels.StationsViewModel;

import host.FragmentNavigator;
import host.HostActivityCallbacks;
import host.RefuelHost;

import com.google.android.gms.common.api.GoogleApiClient;

import res.AnimRes;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import alerts.NewsTooltipBuilder;

import app.adapter.ItemListAdapter;
import app.cardselect.PumpSelectionFragment;
import app.cards.CardListView;
import app.cards.FleetCardFragment;
import app.helpers.DialogFactory;
import app.helpers.GeoUtils;
import app.helpers.ErrorMessages;
import app.helpers.NetworkUtils;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.helpers.StationParser;
import app.helpers.ViewUtils;
import app.map.MapFragment;
import app.model.ApiResult;
import app.model.CardList;
import app.model.ChargingPoint;
import app.model.FleetCard;
import app.model.GasStation;
import app.model.PaymentCard;
import app.model.RedirectResponse;
import app.model.SimpleResponse;
import app.qrcode.RefuelPaymentFragment;

import stations.ReservationView;
import stations.StationsListener;
import stations.StationsView;

import pace.PaceStationFragment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// Lists the stations around the user and starts the payment flow for a selected one.
// Request codes: 131 = location permission / app settings, 133 = location source settings
public class StationsFragment extends Fragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        ItemListAdapter.ItemListListener,
        StationsView,
        StationsListener,
        ReservationView,
        CardListView {
    /**
     * Launcher for the POST_NOTIFICATIONS request, registered in the constructor because activity
     * result launchers must be registered before the fragment is created. Its answer goes to
     * onNotificationPermissionResult.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    private SearchView searchView;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    private FragmentActivity host;
    /**
     * Set in onPause, and in onCreateView for a fresh start. The connection callbacks start a new
     * location search only while it is true and the fragment is visible (onConnected also does so
     * when the list is empty), and then they reset it.
     */
    private boolean firstLoad = false;
    private GoogleApiClient locationClient = null;
    private FusedLocationProviderClient locationProvider;
    private StationApi stationSearcher;
    private ItemListAdapter stationAdapter;
    /**
     * Working list of stations, possibly including header entries (isNamed) added by
     * StationParser. It is created in onCreate and refilled by the location and search callbacks.
     */
    private ArrayList<GasStation> stations;
    private ArrayList<ChargingPoint> chargePoints;
    /**
     * Activity-scoped StationsViewModel, so the loaded and filtered lists outlive this fragment's
     * view and are reused by onCreateView when it has a cache.
     */
    private StationsViewModel stationCache;
    /**
     * Activity-scoped ChargingViewModel that receives the station currently in focus through
     * setChargePoint.
     */
    private ChargingViewModel selectedStationHolder;
    private FloatingActionButton locateFab;
    private FrameLayout mapContainer;
    private boolean hasCarWallet = false;
    private ChargingApi chargingApi;
    /**
     * Static and package-visible. It is true from reserveIndoor until the QR screen opens or an
     * error is shown. While it is true, onPause keeps dialogs open and onResume skips the timed
     * refresh.
     */
    static boolean paymentPending;
    // True when the stored payment type is "other payment"
    private boolean otherPaymentSelected;
    private ReservationApi reservationApi;
    /**
     * Match code from the last successful reservation, passed to RefuelPaymentFragment. It stays
     * empty until onReserveSuccess sets it.
     */
    private String transactionMatchCode = "";
    /**
     * elapsedRealtime of the last indoor reservation start, used by selectStation to drop a second
     * start within 1000 ms.
     */
    private long lastStationClickTime = 0L;
    /**
     * Created lazily by getInstance and then shared by every caller of it.
     */
    @SuppressLint("StaticFieldLeak")
    private static StationsFragment instance;
    /**
     * Set in onPause and cleared in onResume. A reservation opens the QR screen at once only while
     * this is false.
     */
    private static boolean inBackground;
    /**
     * Limits the location-permission toast to one showing per onCreate.
     */
    private static boolean permissionToastShown;
    /**
     * Set when onConnected starts a location check, and cleared on connection failure or
     * suspension. requestLocationUpdates subscribes only while it is true, and onResume refreshes
     * automatically only while it is true.
     */
    private static boolean locationSearchPending;
    /**
     * Set by onReserveSuccess. Together with paymentPending it lets onResume reopen the QR screen
     * for the station stored under selected_station.
     */
    private static boolean awaitingStationSelect;
    /**
     * Counts location fixes since the last reset. Once it passes max_location_attempts, updates
     * stop and a timeout dialog is shown.
     */
    private static int locationUpdateCount;
    private Location lastLocation;
    /**
     * Becomes true once any loaded card list had a default card, and nothing here sets it back.
     * After that, onCardsLoaded no longer picks or sets a default.
     */
    private boolean defaultFleetCardSet;
    /**
     * Stops onResume from stacking the permission-denied dialog. Both of that dialog's buttons
     * reset it.
     */
    private boolean locationDialogShown = false;
    /**
     * Each dialog is kept in its own field so its button handlers can dismiss it. Creating the
     * same kind of dialog again overwrites the field.
     */
    private AlertDialog alertDialog, confirmDialog, multiStationDialog,
            settingsDialog, errorDialog, locationTimeoutDialog, noStationsDialog,
            networkErrorDialog, gpsDialog, outOfRangeDialog, locationServicesDialog,
            chargePointDialog, permissionDeniedDialog,
            fleetErrorDialog, inputDialog, locationPermissionDialog,
            locationDisabledDialog, notificationDialog;
    /**
     * Dialogs for onPause to close. Entries stay in the list after they close, and onPause skips
     * those no longer showing.
     */
    private List<AlertDialog> openDialogs = new ArrayList<>();
    /**
     * Station taken from the details answer in showStations, kept so that showPinResult can
     * continue with it after the plate check.
     */
    GasStation selectedStation;

    public StationsFragment() {
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onNotificationPermissionResult);
    }

    /**
     * Shows progress and requests the user's cards. The answer arrives in onCardsLoaded or
     * onCardListUpdated, and both hide the progress.
     */
    private void loadCards() {
        if (host != null) {
            ((RefuelHost) host).showProgress();
        }
        CardPaymentRequests.fetchCards(getContext(), this);
    }

    /**
     * After the no-stations message for an empty nearby result, this falls back to the general
     * station search.
     */
    private void onNetworkErrorContinue(View view) {
        networkErrorDialog.dismiss();
        loadStations("continue");
    }

    private void onOpenSettingsIntent(Intent intent, View view) {
        settingsDialog.dismiss();
        host.startActivity(intent);
    }

    private void onNoResultsDismiss(View view) {
        noStationsDialog.dismiss();
    }

    /**
     * Called from onCreateView. When backEnabled is set, the old list, adapter items and cached
     * filter are cleared. In every case the location client connects, which leads to onConnected
     * or onConnectionFailed.
     */
    private void resetFilterState() {
        if (MainActivity.backEnabled) {
            stations.clear();
            stationAdapter.setItems(null, true);
            stationCache.setFilteredStations(null);
        }
        locationClient.connect();
    }

    /**
     * Sends the card's guid as the new default. The answer comes back in onDefaultCardSet.
     */
    private void setDefaultCard(FleetCard card) {
        CardPaymentRequests.setCardDefault(getContext(), this, card.getGuid());
    }

    /**
     * Returns false when the location service is missing or its GPS provider is off.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Stores the choice as the text true, so later checkNotificationPreference calls register
     * again without asking.
     */
    private void onAllowNotifications(View v) {
        notificationDialog.dismiss();
        registerForPush(true);
        PrefsUtils.putStringPref(host, "device_allow_notifications", "true");
    }

    /**
     * The Firebase Messaging token is fetched asynchronously and handed to registerDeviceToken.
     * The subscribe or unsubscribe call therefore happens only when a token is delivered.
     */
    private void registerForPush(boolean enabled) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    registerDeviceToken(enabled, token));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(StationsFragment.class.getSimpleName(), "The device can`t be registered to the FCM service");
        } finally {
            // This runs as soon as the token request is started, before the token arrives. It
            // resets a notification_id counter above 10000 to 0.
            if (PrefsUtils.getIntPref(getActivity(), "notification_id") > 10000) {
                PrefsUtils.putIntPref(getActivity(), "notification_id", 0);
            }
        }

    }

    /**
     * Unsubscribes the device and stores false, which checkNotificationPreference replays on later
     * calls.
     */
    private void onDenyNotifications(View v) {
        notificationDialog.dismiss();
        registerForPush(false);
        PrefsUtils.putStringPref(host, "device_allow_notifications", "false");
    }

    private void onEmptySearchDismiss(View view) {
        alertDialog.dismiss();
    }

    /**
     * Called after each filter result. It puts the first real station of the visible list into the
     * ChargingViewModel, or null when nothing is shown. Example: items [header, A, B] give A, and
     * [A, B] also give A.
     */
    private void updateSelectedStation() {
        List<GasStation> items = stationAdapter.getItems();

        if (items != null && !items.isEmpty()) {
            int index = 0;
            // Skip the header item (first entry) if present
            if (items.get(0).isNamed()) {
                index = 1;
            }

            GasStation selectedStation = items.get(index);
            selectedStationHolder.setChargePoint(selectedStation);
        } else {
            // Clear value if list is empty
            selectedStationHolder.setChargePoint(null);
        }
    }

    /**
     * Reports attachment through isAdded. isReady below gives the same answer.
     */
    @Override
    public boolean isActive() {
        return isAdded();
    }

    @Override
    public boolean isReady() {
        return isAdded();
    }

    /**
     * Confirm button of the single-station dialog. A car e-wallet user at a station with a
     * provider goes straight to the PPOI check. Every other case takes the normal click path of
     * onItemClick, including its distance check.
     */
    private void onStationConfirm(GasStation station, View view) {
        confirmDialog.dismiss();
        // The wallet path follows the confirmed station, not the one clicked last.
        hasCarWallet = station.getCeWProviderId() != null;
        if (PrefsUtils.getBooleanPref(getContext(), "is_car_e_wallet_user") && hasCarWallet) {
            stationSearcher.checkPpoi(station);
            ((RefuelHost) host).showProgress();
        } else {
            onItemClick(station);
        }
    }

    /**
     * Declining the offered station runs the general search and drops the stored near-stations
     * list, so the next fix asks the server again.
     */
    private void onStationCancel(View view) {
        confirmDialog.dismiss();
        loadStations("continue");
        PrefsUtils.clearNearStations(getContext());
    }

    private void onAlertOk(View view) {
        errorDialog.dismiss();
    }

    private void onNoConnectionDismiss(View view) {
        alertDialog.dismiss();

    }

    /**
     * Request code 133 makes onActivityResult check GPS again on return and continue to the
     * permission check.
     */
    private void onOpenLocationSettings(Intent intent, View view) {
        gpsDialog.dismiss();
        startActivityForResult(intent, 133);
    }

    /**
     * Without location, the toggle is disabled and the locate button is shown, so onLocateClicked
     * can offer the settings later.
     */
    private void onLocationSkip(View view) {

        host.findViewById(ViewIds.location_toggle).setEnabled(false);
        if (locateFab != null) {
            locateFab.setVisibility(View.VISIBLE);
        }
        gpsDialog.dismiss();
    }


    /**
     * Opens the news screen and closes the tooltip that offered it.
     */
    private void onNewsClicked(View view) {
        Intent intent = new Intent(host, NewsActivity.class);
        startActivity(intent);
        NewsTooltipBuilder.dismiss(host);
    }

    /**
     * The OK button of the location-unavailable dialog does not retry location. It runs the
     * general station search instead.
     */
    private void onLocationPermissionRetry(View view) {
        locationPermissionDialog.dismiss();
        loadStations("continue");

    }

    /**
     * Cancel button of the no-network dialog. With a connection, the whole search restarts through
     * resetSearch. Without one, only the refresh and progress indicators are cleared.
     */
    private void onRetryLocation(View view) {
        settingsDialog.dismiss();
        if (NetworkUtils.isNetworkConnected(host)) {
           resetSearch();
        } else {
            stopRefreshing();
            if (host != null) {
                ((RefuelHost) host).hideProgress();
            }
        }
    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static StationsFragment getInstance() {
        if (instance == null) {
            instance = new StationsFragment();
        }
        return instance;
    }

    /**
     * Used by swipe-to-refresh and retries. It empties the query and the lists, then runs the
     * network, GPS and permission checks that end in a new location request.
     */
    private void resetSearch() {
        searchView.setQuery("", false);
        searchView.setIconified(true);
        stations.clear();
        stationAdapter.setItems(null, true);
        stationCache.setFilteredStations(null);
        checkLocationState();

        // Sets FLAG_NOT_TOUCHABLE, so the window ignores touches while the new search starts.
        if (host != null) {
            host.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Acts only when a view has focus, because hiding the input needs that view's window token.
     */
    private void hideKeyboard() {
        if (host != null) {
            // Hide keyboard
            View currentFocus = host.getCurrentFocus();

            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager)
                        host.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
    }


    /**
     * Subscribes to high-accuracy fixes every 3000 ms (at most one per 1000 ms) when a search is
     * pending and the client is connected. Otherwise it shows the location-unavailable dialog. On
     * API 23+ without fine location permission it skips location entirely and runs the general
     * station search.
     */
    private void requestLocationUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the permission isn't granted, don't even attempt it
            if (host != null && ContextCompat.checkSelfPermission(host,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                loadStations("continue");
                return;
            }
        }
        // Keeps backEnabled set, so a later onConnected goes through the location checks again
        // instead of only setting the flag.
        MainActivity.backEnabled = true;
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(3000L)
                .setFastestInterval(1000L);


        // Fixes arrive in onLocationChanged. The result callback reports only whether the
        // subscription itself succeeded.
        if (locationSearchPending && locationClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this).setResultCallback(status ->
                    handleLocationStatus(status));
        } else {
            // Location isn't available - ask if user wants to retry
            if (this.host != null && isAdded()) {

                locationPermissionDialog = DialogFactory.createDialogWithTwoButtons(
                        this.host,
                        this.host.getResources().getString(
                                StringIds.location_unavailable_title),
                        this.host.getResources().getString(
                                StringIds.location_unavailable_message),
                        this.host.getResources().getString(
                                StringIds.ok),
                        this::onLocationPermissionRetry,
                        null,
                        null);
                locationPermissionDialog.show();
                openDialogs.add(locationPermissionDialog);
            }
        }
    }

    // When location status isn't resolved - offer to retry
    private void handleLocationStatus(Status status) {
        // A failed subscription is removed so no updates arrive for it. On success, progress is
        // shown until a fix leads to a station search.
        if (!status.getStatus().isSuccess()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            if (this.host != null && isAdded()) {


                locationPermissionDialog = DialogFactory.createDialogWithTwoButtons(
                        this.host,
                        this.host.getResources().getString(
                                StringIds.location_unavailable_title),
                        this.host.getResources().getString(
                                StringIds.location_unavailable_message),
                        this.host.getResources().getString(
                                StringIds.ok),
                        this::onLocationPermissionRetry,
                        null,
                        null);
                locationPermissionDialog.show();
                openDialogs.add(locationPermissionDialog);
            }
        } else {
            stopRefreshing();
            if (host != null) {
                ((RefuelHost) host).showProgress();
            }
        }
    }

    // Check location granted; otherwise request it
    private void checkLocationPermission() {
        // Request code 131 returns in onRequestPermissionsResult. When the permission is already
        // granted, the toggle is enabled, the locate button hidden and updates requested.
        if (host != null) {
            if (ContextCompat.checkSelfPermission(host,
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Request missing permission
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        131);
            } else {
                    host.findViewById(ViewIds.location_toggle).setEnabled(true);
                    if (locateFab != null && locateFab.getVisibility() == View.VISIBLE) {
                        locateFab.setVisibility(View.GONE);
                    }
                    requestLocationUpdates();


            }
        }
    }

    /**
     * On API 33+ the runtime POST_NOTIFICATIONS state decides between subscribe and unsubscribe.
     * When it is denied, the device is unsubscribed first, and the system prompt is launched only
     * while notifications_permissions_checked is null or empty. The key is then set to true, so
     * the prompt appears once, and its answer registers again through
     * onNotificationPermissionResult. Older versions fall back to the stored user choice.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            if (ContextCompat.checkSelfPermission(host, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                //granted
                Log.e(MainActivity.class.getSimpleName(), "[PushNotifications]: Permissions granted");
                registerForPush(true);


            } else {
                //no granted
                Log.e(MainActivity.class.getSimpleName(), "[PushNotifications]: No permissions granted");
                registerForPush(false);
                if (PrefsUtils.getStringPref(getActivity() ,
                        "notifications_permissions_checked") == null ||
                        PrefsUtils.getStringPref(getActivity() ,
                        "notifications_permissions_checked").equals("")) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
            PrefsUtils.putStringPref(getActivity(), "notifications_permissions_checked", "true");
        } else {
            checkNotificationPreference();
        }
    }

    /**
     * Replays the stored choice. The stored text null shows the allow/deny dialog, whose buttons
     * store true or false. Any other value does nothing.
     */
    private void checkNotificationPreference() {
        switch (PrefsUtils.getStringPref(host, "device_allow_notifications")) {
            case "true":
                registerForPush(true);
                break;
            case "false":
                registerForPush(false);
                break;
            case "null":
                String title = String.format(getResources().getString(
                        StringIds.notifications_title), "FuelPoint App");

                notificationDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        title,
                        getResources().getString(
                                StringIds.notifications_message),
                        getResources().getString(
                                StringIds.allow),
                        this::onAllowNotifications,
                        getResources().getString(
                                StringIds.deny),
                        this::onDenyNotifications);
                if (!notificationDialog.isShowing()) {
                    notificationDialog.show();
                }
                break;
        }
    }

    /**
     * Central step after a result or a retry. The criteria continue always proceeds. Other
     * criteria proceed only when the view model has a cache; without one, the current in-memory
     * list is shown as it is.
     */
    private void loadStations(String criteria) {
        applyDefaultFilters();
        boolean hasCache = stationCache.hasCache();
        // Example: loadStations with back from onCreateView, when a cache exists, passes here
        // without showing progress. With no cache and criteria back, the else branch shows the
        // in-memory list instead.
        if (hasCache || criteria.equals("continue")) {
            if (!criteria.equals("back")) {
                if (host != null) {
                    ((RefuelHost) host).showProgress();
                }
            }
            // stations_found_in_area only offers the choice dialog for the stations already in the
            // list. Any other criteria sends a server search while backEnabled is set.
            if (criteria.equals("stations_found_in_area")) {

                showSelectStationDialog(stations);


            } else if (MainActivity.backEnabled){

                if (host != null) {
                    ((RefuelHost) host).showProgress();
                }
                // The mandator list is stored as JSON text and decoded with Gson into a list of
                // strings before the request.
                String jsonString = PrefsUtils
                        .getStringPref(host, "mandator_guid_array_list_key");
                Gson gsonObject = new Gson();
                Type type = new typetoken.TypeToken<List<String>>() {}.getType();
                ArrayList<String> mandatorArray = gsonObject.fromJson(jsonString, type);
                stationSearcher.fetchStations(
                        PrefsUtils
                                .getStringPref(host, "user_latitude"),
                        PrefsUtils
                                .getStringPref(host, "user_longitude"),
                        PrefsUtils
                                .getStringPref(host, "fuel_type_search_value"),
                        mandatorArray,
                        criteria,
                        PrefsUtils
                                .getIntPref(host, "radius_search_value"),
                        PrefsUtils
                                .getBooleanPref(host, "charging_stations_active"));
                // This timestamp drives the refresh in onResume once more than 600000 ms have
                // passed.
                PrefsUtils.putLongPref(getContext(), "last_stations_update",
                        Calendar.getInstance().getTimeInMillis());
            }
        } else {
            // No cache and no explicit continue: the list already in memory is displayed and the
            // map is enabled again, with no server call.
            stationAdapter.setItems(this.stations, true);
            stationCache.setFilteredStations(this.stations);
            if (criteria.equals("stations_found_in_area")) {
                showSelectStationDialog(stations);
            }
            if (host != null) {
                ((RefuelHost) host).hideProgress();
            }
            ViewUtils.setViewGroupEnabled(true, mapContainer);

        }
    }
    /**
     * Reuses the stored near-stations list when GeoUtils.filterNearby keeps at least one of its
     * entries for this position. In that case the whole stored list, not only the filtered part,
     * is appended and the general search continues. Otherwise the stored list is dropped and a
     * nearby search is sent, whose answer arrives in showMixedStations.
     */
    private void searchNearbyStations(double latitude, double longitude) {
        stopRefreshing();
        Log.d("Alex searchForNearOPT", "Called");
        final ArrayList<GasStation> cachedStations = PrefsUtils.loadNearStations(getContext());
        if (cachedStations != null && cachedStations.size() > 0) {
            ArrayList<GasStation> filteredList = GeoUtils.filterNearby(latitude, longitude, cachedStations);
            if (filteredList.size() > 0) {
                stations.addAll(cachedStations);
                loadStations("continue");
                return;
            } else {
                PrefsUtils.clearNearStations(getContext());
            }
        }
        if (host != null) {
            ((RefuelHost) host).showProgress();
            if (stationSearcher == null) {
                stationSearcher = new StationApi(this, this, host);
            }
            // The 100 here is a fixed argument of the nearby request. It does not depend on the
            // radius_search_value preference that loadStations sends.
            stationSearcher.fetchNearbyStations(
                    latitude,
                    longitude,
                    100,
                    PrefsUtils.getBooleanPref(host,
                            "charging_stations_active"));
            PrefsUtils.putLongPref(getContext(), "last_stations_update",
                    Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Writes a preference only when the user-location method is chosen but either stored
     * coordinate is empty; the method then becomes all_stations_search. It returns true on every
     * path.
     */
    private boolean applyDefaultFilters() {
        // Fall back to all stations when no user location is stored
        if ("user_loc_stations_search".equals(PrefsUtils
                .getStringPref(getContext(), "filter_search_method"))) {
            if (TextUtils.isEmpty(PrefsUtils
                    .getStringPref(getContext(), "user_latitude")) || TextUtils.isEmpty(PrefsUtils
                    .getStringPref(getContext(), "user_longitude")))
            {
                PrefsUtils.putStringPref(getContext(), "filter_search_method", "all_stations_search");
            }
        }
        if (!PrefsUtils.getStringPref(getContext(), "fuel_type_search_value").isEmpty()) {
            if (PrefsUtils.getStringPref(getContext(), "fuel_type_search_value").equals("no_selection")) {
            }
        }

        PrefsUtils.getBooleanPref(getContext(), "charging_stations_active");

        PrefsUtils.getBooleanPref(getContext(), "pace_stations");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;

        // The notification flow runs again on each resume, but only after it has been checked
        // once, that is, once notifications_permissions_checked is non-empty.
        if (!PrefsUtils.getStringPref(getActivity(), "notifications_permissions_checked")
                .equals("")) {
            requestNotificationPermission();
        }

        hideKeyboard();
        // First launch defaults to user location + flag
        if (!PrefsUtils.getBooleanPref(host, "location_on_required")) {
            PrefsUtils.putBooleanPref(host, "location_on_required", true);
            PrefsUtils.putBooleanPref(host, "is_default_filtering", true);
        }
        // Restore default radius and location filter mode
        if (PrefsUtils.getBooleanPref(host, "is_default_filtering")) {
            PrefsUtils.putIntPref(host, "radius_search_value", 300);
            PrefsUtils.putStringPref(getContext(), "filter_search_method", "user_loc_stations_search");
        }
        // Refresh the stations when the last update is older than 10 minutes
        if (locationSearchPending && !paymentPending) {
            // Example: last update at t and now t + 700000 ms exceeds 600000. With location
            // permission the search then restarts through resetSearch. Without it, the
            // permission-denied dialog is shown once, until one of its buttons resets
            // locationDialogShown.
            if (Calendar.getInstance().getTimeInMillis() - PrefsUtils
                    .getLongPref(getContext(),"last_stations_update") > 600000L) {
                MainActivity.backEnabled = true;
                if (ContextCompat.checkSelfPermission(host, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    resetSearch();
                } else {
                    if (!locationDialogShown) {
                        locationDialogShown = true;
                        permissionDeniedDialog = DialogFactory.createDialogWithTwoButtons(
                                host,
                                getString(StringIds.location_disabled_title),
                                getString(StringIds.location_permission_denied),
                                getString(StringIds.open_settings),
                                this::onPermissionRequestSettings,
                                getResources().getString(StringIds.close),
                                this::onPermissionRequestCancel);
                        permissionDeniedDialog.show();
                        openDialogs.add(permissionDeniedDialog);

                    }
                }
            }
        }
        // Handle returning from the map filters or from a pending payment
        if (!MapFragment.isFilterActivityClosed) {
            // A reservation that succeeded while paused still has paymentPending and
            // awaitingStationSelect set. It is completed here from the station saved as JSON under
            // selected_station, and both flags are cleared.
            if (paymentPending && awaitingStationSelect) {
                final String jsonString = PrefsUtils.getStringPref(getContext(), "selected_station");
                GasStation selectedStation = new Gson().fromJson(jsonString, GasStation.class);
                if (!inBackground) {
                    openQrCode(selectedStation);
                    paymentPending = false;
                    awaitingStationSelect = false;
                }
            }
        } else {
            // Coming back from the filter screen: a changed filter reruns the search once, and
            // both MapFragment flags are reset.
            if (MapFragment.isFilterChanged) {
                loadStations("continue");
                MapFragment.isFilterChanged = false;
            }
            MapFragment.isFilterActivityClosed = false;
        }

    }

    /**
     * Replaces the main container with RefuelPaymentFragment for an indoor payment, passing the
     * reservation match code and the station. The back stack entry lets back return to this list.
     */
    private void openQrCode(GasStation selectedStation) {
        final Bundle bundle = new Bundle();
        bundle.putString("environment_in_use", "indoor");
        bundle.putString("transaction_match_code", transactionMatchCode);
        bundle.putSerializable("selected_station",  selectedStation);
        Fragment fragment = new RefuelPaymentFragment();
        fragment.setArguments(bundle);
        ((RefuelHost) host).hideProgress();
        if (host != null) {
            host.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(AnimRes.enter_from_right, AnimRes.exit_to_left, AnimRes.enter_from_left, AnimRes.exit_to_right)
                    .replace(ViewIds.fragment_container, fragment, "QRCODE_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The card change callbacks of CardListView have no effect on this screen.
     */
    @Override
    public void onCardDeleted(SimpleResponse simpleResponse, ApiResult channel) {
    }


    @Override
    public void onCardAdded(ApiResult channel) {
    }

    @Override
    public void onCardUpdated(SimpleResponse simpleResponse, ApiResult channel) {

    }

    /**
     * Detaches this fragment from the location client and drops the API helpers. The client itself
     * was already disconnected in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationClient.unregisterConnectionCallbacks(this);
        locationClient.unregisterConnectionFailedListener(this);
        locationClient = null;
        reservationApi = null;
        stationSearcher = null;
        chargingApi = null;
    }

    /**
     * Orders favourites first, then by town, then by the first street line. Example: a favourite
     * in town B comes before a non-favourite in A, and two non-favourites in town A are ordered by
     * street1. Town and street1 must be non-null, since compareTo is called on them.
     */
    private static int compareStations(GasStation a, GasStation b) {

        boolean aFav = a.isFavorite();
        boolean bFav = b.isFavorite();

        if (aFav && !bFav) return -1;
        if (!aFav && bFav) return 1;

        // If both are same (both true or both false), compare by location
        int townComparison = a.getTown().compareTo(b.getTown());

        if (townComparison == 0) {
            return a.getStreet1().compareTo(b.getStreet1());

        }

        return a.getTown().compareTo(b.getTown());
    }

    /**
     * Headers are removed before sorting, so they take no part in the comparison, and
     * StationParser adds them again afterwards.
     */
    private void sortStations() {
        if (!(stations == null) && !stations.isEmpty()) {
            StationParser.removeHeaders(stations);
            Collections.sort(stations, (first, second) -> compareStations(first, second));
            StationParser.addHeaderItems(getContext(), stations);
        }
    }

    /**
     * Opens this app's details page in system settings. Request code 131 makes onActivityResult
     * check the permission again on return.
     */
    private void onOpenAppSettings(View view) {
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", host.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 131);
    }

    private void onAppSettingsCancel(View view) {
        host.findViewById(ViewIds.location_toggle).setEnabled(false);
        if (locateFab != null) {
            locateFab.setVisibility(View.VISIBLE);
        }
        locationServicesDialog.dismiss();
    }

    private void onOpenLocationSourceIntent(Intent intent, View view) {
        locationServicesDialog.dismiss();
        startActivityForResult(intent, 133);
    }

    /**
     * Same effect as onAppSettingsCancel: location stays off and the locate button is offered.
     */
    private void onLocationSettingsCancel(View view) {
        host.findViewById(ViewIds.location_toggle).setEnabled(false);
        if (locateFab != null) {
            locateFab.setVisibility(View.VISIBLE);
        }
        locationServicesDialog.dismiss();
    }

    /**
     * Clears locationDialogShown so onResume can show the dialog again if the permission is still
     * missing on return.
     */
    private void onPermissionRequestSettings(View view) {
        locationDialogShown = false;
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", host.getPackageName(), null));
        startActivityForResult(intent, 131);
    }

    private void onPermissionRequestCancel(View view) {
        locationDialogShown = false;
        host.findViewById(ViewIds.location_toggle).setEnabled(false);
        if (locateFab != null) {
            locateFab.setVisibility(View.VISIBLE);
        }
        permissionDeniedDialog.dismiss();
    }

    /**
     * Declining location still continues with the notification flow, which otherwise runs after a
     * granted location permission.
     */
    private void onPermissionDeniedSkip(View view) {
        permissionDeniedDialog.dismiss();
        host.findViewById(ViewIds.location_toggle).setEnabled(false);
        if (locateFab != null) {
            locateFab.setVisibility(View.VISIBLE);
        }
        requestNotificationPermission();
    }

    private void onFleetErrorDismiss(View view) {
        fleetErrorDialog.dismiss();
    }


    /**
     * The locate button leads to one of two dialogs. GPS off offers the location source settings.
     * A connected client without permission offers the app settings. Every other case returns
     * without a dialog.
     */
    private void onLocateClicked(View view) {
        if (!isGpsEnabled()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (host != null && isAdded()) {
                locationServicesDialog = DialogFactory.createDialogWithDetails(
                        host,
                        getResources().getString(StringIds.locate_title),
                        getResources().getString(StringIds.locate_message),
                        getResources().getString(StringIds.locate_hint),
                        getResources().getString(StringIds.open_settings),
                        (view1) -> {
                            onOpenLocationSourceIntent(intent, view1);
                        },
                        getResources().getString(StringIds.cancel),
                        (view2) -> {
                            onLocationSettingsCancel(view2);
                        }
                );
            } else {
                return;
            }
       } else if (locationClient.isConnected()) {
           if (ContextCompat.checkSelfPermission(host,
                   Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                 locationServicesDialog = DialogFactory.createDialogWithDetails(
                     host,
                     getResources().getString(StringIds.locate_title),
                     getResources().getString(StringIds.locate_message),
                     getResources().getString(StringIds.locate_hint),
                     getResources().getString(StringIds.open_settings),
                     (view1) -> {
                         onOpenAppSettings(view1);
                     },
                     getResources().getString(StringIds.cancel),
                     (view2) -> {
                         onAppSettingsCancel(view2);
                     }
                );
           } else {
               return;
           }
       } else {
           return;
       }
        locationServicesDialog.show();
        openDialogs.add(locationServicesDialog);
    }


    /**
     * When filtered is true and the value has three or more characters, the no-results text with
     * that value replaces the list. Every other case keeps the list visible and hides the text.
     */
    @Override
    public void onFilterResult(boolean filtered, String filterValue) {
        if (filtered) {
            if (host == null || filterValue == null || filterValue.equals("") || filterValue.length() < 3) {
                if (emptyText != null) {
                    emptyText.setVisibility(View.INVISIBLE);
                }
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            } else {
                String message = String.format(host.getResources().getString(
                        StringIds.no_search_results), filterValue);
                if (emptyText != null) {
                    emptyText.setText(message);
                    emptyText.setVisibility(View.VISIBLE);
                }
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (emptyText != null) {
                emptyText.setVisibility(View.INVISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
        // The focused station in the view model follows whatever the filter left in the adapter.
        updateSelectedStation();
    }


    /**
     * First step of the location chain. No network shows the settings dialog; otherwise GPS is
     * checked and, if it is on, the permission.
     */
    private void checkLocationState() {
        if (host != null) {
            if (!NetworkUtils.isNetworkConnected(host)) {
                showSettingsDialog();
            } else {
                checkGpsEnabled();
            }

        }
    }

    /**
     * Observer of the news flag. The tooltip shows only when has_news_flag is stored and unread
     * news is reported. Showing it clears the stored flag, so it appears once.
     */
    private void onNewsFlagChanged(Boolean hasUnread) {
        if (PrefsUtils.getBooleanPref(getContext(), "has_news_flag")) {
            if (hasUnread) {
                showNewsTooltip();
            }
        }
    }

    /**
     * Stores the token under device_push_key, then either subscribes it or unsubscribes the
     * device. The callback records the outcome in device_notifications_enabled.
     */
    private void registerDeviceToken(boolean enabled, String newToken) {
        PrefsUtils.putStringPref(getActivity() , "device_push_key", newToken);
        NotificationRegistrationCallback callback = new NotificationRegistrationCallback(this, enabled);

        if (enabled) {
            DeviceSubscription.subscribeDevice(getActivity(), newToken, callback);
        } else {
            DeviceSubscription.unsubscribeDevice(getActivity(), callback);
        }
    }

    /**
     * Shows a 5000 ms tooltip that opens the news screen on tap. It then clears has_news_flag and
     * marks the stations view model as not ready.
     */
    private void showNewsTooltip() {
        NewsTooltipBuilder.create(host)
                .setText(StringIds.news_available)
                .setDuration(5000L)
                .setColor(Color.rgb(65, 154, 215))
                .setAction(StationsFragment.this::onNewsClicked)
                .show();
        PrefsUtils.putBooleanPref(getContext(), "has_news_flag", false);
        MainActivity.stationsReady = false;
        stationCache.setReady(Boolean.FALSE);
    }

    /**
     * Offers the general settings screen. Its cancel button retries through onRetryLocation rather
     * than only closing the dialog.
     */
    private void showSettingsDialog() {
        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        if (host != null && isAdded()) {
            settingsDialog = DialogFactory.createDialogWithTwoButtons(
                    host,
                    host.getResources().getString(StringIds.no_network_title),
                    host.getResources().getString(StringIds.no_network_message),
                    host.getResources().getString(StringIds.open_settings),
                    (view1) ->
                            onOpenSettingsIntent(intent, view1),
                    getResources().getString(StringIds.cancel),
                    (view2) ->
                            onRetryLocation(view2));

            settingsDialog.show();
            openDialogs.add(settingsDialog);
        }
    }

    /**
     * Example: GPS off shows a dialog offering the location settings (request 133) or skip. GPS on
     * goes straight to checkLocationPermission. A missing LocationManager does neither.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //GPS is not enabled - dialog to enable GPS
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (host != null && isAdded()) {
                gpsDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        host.getResources().getString(StringIds.location_disabled_title),
                        host.getResources().getString(StringIds.gps_disabled_message),
                        host.getResources().getString(StringIds.open_settings),
                        (view1) ->
                            onOpenLocationSettings(intent, view1),
                        getResources().getString(StringIds.cancel),
                        (view2) ->
                            onLocationSkip(view2));
                gpsDialog.show();
                openDialogs.add(gpsDialog);
            }

        } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            checkLocationPermission();
        }
    }



    /**
     * Starts a location check only when backEnabled is set and either the list is empty or this is
     * a fresh visible load; a filled list on a plain reconnect is kept. When backEnabled is clear,
     * it is only set, so the next connection goes through.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        boolean noStations = stations.isEmpty();
        if (MainActivity.backEnabled) {
            if (!firstLoad || !isVisible()) {
                if (!noStations) {
                    return;
                }
            }
            locationSearchPending = true;
            checkLocationState();
            firstLoad = false;
        } else {
            MainActivity.backEnabled = true;
        }
    }

    /**
     * Handles returns from the app settings (131) and the location source settings (133); other
     * codes are ignored. For 131 with the permission now granted, the location and notification
     * flows restart. For both codes, an enabled GPS leads to another permission check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        if (requestCode == 131) {
            if (ContextCompat.checkSelfPermission(host,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locateFab != null) {
                    host.findViewById(ViewIds.location_toggle).setEnabled(true);
                    if (locateFab.getVisibility() == View.VISIBLE) {
                        locateFab.setVisibility(View.GONE);
                    }
                }
                requestNotificationPermission();
                requestLocationUpdates();
                PrefsUtils.putBooleanPref(host, "is_default_filtering", true);
            }
        } else if (requestCode != 133) {
            return;
        }
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            checkLocationPermission();
        }
    }

    /**
     * Answer of the nearby search. A first entry whose name is the text null marks an empty area,
     * and a single such entry shows the no-stations dialog. An empty or null list shows the same
     * message through networkErrorDialog. Both continue with the general search, while a real
     * result replaces the list and the cache and offers the stations found.
     */
    @Override
    public void showMixedStations(final ArrayList<GasStation> stations) {
        if (host != null && isAdded()) {
            if (stations != null && !stations.isEmpty()) {
                String stationName = stations.get(0).getName();
                if (!stationName.equals("null")) {
                    this.stations.clear();
                    this.stations.addAll(stations);
                    this.stationCache.setStations(stations);
                    loadStations("stations_found_in_area");
                } else {
                    stationName = stations.get(0).getName();
                    if (stationName.equals("null") && stations.size() == 1) {
                        PrefsUtils.clearNearStations(getContext());
                        if (host != null) {
                           noStationsDialog = DialogFactory.createDialogWithTwoButtons(
                                    host,
                                    host.getResources().getString(StringIds.no_stations_nearby_title),
                                    host.getResources().getString(StringIds.no_stations_nearby_message),
                                    host.getResources().getString(StringIds.ok),
                                    this::onNoStationsContinue,
                                    null,
                                    null);
                            noStationsDialog.show();
                            openDialogs.add(noStationsDialog);
                        }
                    }
                }
            } else {
                PrefsUtils.clearNearStations(getContext());
                if (host != null) {
                   networkErrorDialog = DialogFactory.createDialogWithTwoButtons(
                            host,
                            host.getResources().getString(StringIds.no_stations_nearby_title),
                            host.getResources().getString(StringIds.no_stations_nearby_message),
                            host.getResources().getString(StringIds.ok),
                            this::onNetworkErrorContinue,
                            null,
                            null);
                   networkErrorDialog.show();
                   openDialogs.add(networkErrorDialog);
                }

            }
        }
        // Progress and refresh end here on every path, including when the fragment is detached.
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
        stopRefreshing();
    }




    private void onNoStationsContinue(View view) {
        noStationsDialog.dismiss();
        loadStations("continue");
    }

    /**
     * Example: [A] or [header, A] offers A in a confirm dialog. [header, A, B] or [A, B] shows the
     * multiple-stations dialog. An empty list does nothing.
     */
    private void showSelectStationDialog(ArrayList<GasStation> stations) {
        if (stations.size() == 1 || (stations.size() == 2 && stations.get(0).isNamed())) {
            int index;
            // With two entries the first one is the header
            if (stations.size() == 1) {
                index = 0;
            }
            else {
                index = 1;
            }
            // Saving here is what lets searchNearbyStations reuse this result when a later fix is
            // still near these stations.
            PrefsUtils.saveNearStations(getContext(), stations);
            GasStation selectedStation = stations.get(index);

            int mainIndex = 0;
            if (stations.get(0).isNamed()) {
                mainIndex = 1;
            }
            // The message uses the station's toString, and stripHtml turns any HTML in the
            // formatted text into plain text.
            String stationName = stations.get(mainIndex).toString();
            String menuMessage = String.format(host.getResources().getString(
                    StringIds.single_station_nearby), stationName);

            if (host != null) {
                confirmDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        host.getResources().getString(StringIds.station_nearby_title),
                        stripHtml(menuMessage),
                        host.getResources().getString(StringIds.select_station),
                        (view1) ->
                            onStationConfirm(selectedStation, view1),
                        getResources().getString(StringIds.cancel),
                        (view2) ->
                            onStationCancel(view2));
                confirmDialog.show();
                openDialogs.add(confirmDialog);
            }

        } else if (stations.size() < 2) {
            // Nothing to offer
        } else if (host != null) {
            multiStationDialog = DialogFactory.createDialogWithTwoButtons(
                    host,
                    host.getResources().getString(StringIds.station_nearby_title),
                    host.getResources().getString(StringIds.multiple_stations_nearby),
                    host.getResources().getString(StringIds.ok),
                    (view) -> {
                        onMultiConfirm(view);
                    },
                    getResources().getString(StringIds.cancel),
                    (view2) -> {
                        onMultiCancel(view2);
                    }
            );
            multiStationDialog.show();
            openDialogs.add(multiStationDialog);
        }
    }

    /**
     * Uses the mode-taking fromHtml from API 24 on and the single-argument form below it, keeping
     * only the text.
     */
    @SuppressWarnings("deprecation")
    private static String stripHtml(String menuItem) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(menuItem, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(menuItem)).toString();
    }

    private void onMultiCancel(View view) {
        multiStationDialog.dismiss();
    }

    /**
     * OK on the multiple-stations dialog runs the general search and forgets the near-stations
     * list.
     */
    private void onMultiConfirm(View view) {
        multiStationDialog.dismiss();
        loadStations("continue");
        PrefsUtils.clearNearStations(getContext());
    }

    /**
     * Result of the system prompt. It registers or unregisters and stores the answer as true or
     * false, the same values checkNotificationPreference reads.
     */
    private void onNotificationPermissionResult(Boolean isGranted) {
        if (isGranted) {
            registerForPush(true);
            PrefsUtils.putStringPref(getActivity(), "device_allow_notifications", "true");
        } else {
            registerForPush(false);
            PrefsUtils.putStringPref(getActivity(), "device_allow_notifications", "false");
        }
    }

    private void onLocationDialogCancel(View view) {
        locationDisabledDialog.dismiss();
    }

    private void onOpenLocationSources(View view) {
        locationDisabledDialog.dismiss();
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * With is_distance_check_on, the last known position must be within reserve_station_distance
     * of the station before its details are requested. Otherwise the details are requested at
     * once. Either way the details answer arrives in showStations.
     */
    @Override
    public void onItemClick(GasStation station) {
        boolean distanceCheckOn = PrefsUtils.getBooleanPref(getContext(), "is_distance_check_on");
        // hasCarWallet follows the clicked station, so a station without a car wallet provider
        // does not take the wallet path of an earlier one.
        hasCarWallet = station.getCeWProviderId() != null;
        if (distanceCheckOn) {
            Log.d("DISTANCE FLOW", "onClick: DISTANCE FLOW ON");
            int maxDistance = PrefsUtils.getIntPref(getContext(), "reserve_station_distance");
            if (GeoUtils.isLocationEnabled(getContext())) {
                Log.d("DISTANCE FLOW", "onClick: LOCATION ENABLED");
                locationProvider.getLastLocation().addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last location ends the click here, with no dialog and no request.
                        if (location != null) {
                            if (GeoUtils.isWithinDistance(location.getLatitude(), location.getLongitude(), station, maxDistance)) {
                                Log.d("DISTANCE FLOW", "onClick: IN RANGE");
                                ArrayList<GasStation> selection = new ArrayList<>();
                                selection.add(station);
                                stationSearcher.loadStationDetails(selection);
                                ((RefuelHost) getActivity()).showProgress();
                            } else {
                                Log.d("DISTANCE FLOW", "onClick: OUT OF RANGE");
                                // Out of range: the dialog offers navigation to the station in a
                                // maps app, or just closes.
                                outOfRangeDialog = DialogFactory.createDialogWithTwoButtons(
                                        host,
                                        getString(StringIds.out_of_range_title),
                                        getString(StringIds.out_of_range_message),
                                        getString(StringIds.navigate),
                                        view -> {
                                            outOfRangeDialog.dismiss();
                                            openMapsForStation(station);
                                        },
                                        getResources().getString(StringIds.ok),
                                        view -> outOfRangeDialog.dismiss());
                                outOfRangeDialog.show();
                                openDialogs.add(outOfRangeDialog);
                            }
                        }
                    }
                });
            } else {
                Log.d("DISTANCE FLOW", "onClick: LOCATION DISABLED");
                locationDisabledDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        getString(StringIds.location_disabled_title),
                        getString(StringIds.enable_location_message),
                        getString(StringIds.ok),
                        this::onOpenLocationSources,
                        getResources().getString(StringIds.close),
                        this::onLocationDialogCancel);
                locationDisabledDialog.show();
                openDialogs.add(locationDisabledDialog);
            }
        } else {
            ArrayList<GasStation> selection = new ArrayList<>();
            selection.add(station);
            stationSearcher.loadStationDetails(selection);
            ((RefuelHost) getActivity()).showProgress();
        }
    }

    /**
     * Builds a geo URI that centres on and labels the station coordinates. Example: 48.1 and 11.5
     * give geo:48.1,11.5?q=48.1,11.5 (48.1 11.5). If no app handles it, a second try without the
     * new-task flag follows, and then a toast.
     */
    private void openMapsForStation(GasStation station) {
        LatLng position = new LatLng(station.getGpsLat(), station.getGpsLong());
        String uri = "";
        try {
            String label = position.latitude + " " + position.longitude;
            uri = "geo:" + position.latitude + "," + position.longitude + "?q=" + position.latitude + "," + position.longitude + " (" + label + ")";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getContext(), "This feature requires the Maps app", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Answer of checkPpoi. Both ids are written onto the station before it goes into the bundle
     * for pump selection.
     */
    @Override
    public void showPpoi(GasStation station, String ppoiId, String providerId) {
        ((RefuelHost) host).hideProgress();
        final Bundle bundle = new Bundle();
        station.setCeWProviderId(providerId);
        station.setCeWpPoiId(ppoiId);
        bundle.putSerializable("selected_station",  station);
        // A missing PPOI id or provider id means the pump can't be chosen; the user can only
        // navigate to the station.
        if (ppoiId == null || providerId == null) {
            chargePointDialog = DialogFactory.createDialogWithTwoButtons(
                   host,
                    getString(StringIds.pump_unavailable_title),
                    getString(StringIds.pump_unavailable_message),
                    getString(StringIds.navigate),
                    view -> onOicpChargePointConfirmed(station, view),
                    getResources().getString(StringIds.ok),
                    view -> dismissChargePointDialog(view));
            chargePointDialog.show();
            openDialogs.add(chargePointDialog);
        } else {
            Fragment fragment = new PumpSelectionFragment();
            fragment.setArguments(bundle);
            ((FragmentNavigator) host).showFragment(fragment, "SELECT_PUMP_FRAGMENT");
        }
    }

    public void onSelectError(String criteria) {
    }

    /**
     * Any error ends a pending payment: both payment flags are cleared, so onResume does not
     * reopen the QR screen. A numeric error is read as a code and mapped to text; for example, the
     * text 42 becomes getErrorMessage(42).
     */
    @Override
    public void showError(String error, Boolean isLocalError) {
        paymentPending = false;
        awaitingStationSelect = false;
        if (this.host != null & isAdded()) {
            // Resolve human-readable message when server returns numeric code
            String message = ErrorMessages.isNumeric(error)
                    ? ErrorMessages.getErrorMessage(Integer.parseInt(error), getContext())
                    : error;
            String title = getResources().getString(StringIds.error_title);
            if (host != null) {
                errorDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        title,
                        message,
                        host.getResources().getString(StringIds.ok),
                        this::onAlertOk,
                        null,
                        null);
                errorDialog.show();
            }
        }
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
    }

    /**
     * Unlike onConnected, this returns whenever it is not a fresh visible load. It then clears
     * locationSearchPending, so the checks that follow end in the location-unavailable dialog
     * instead of a subscription.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        if (MainActivity.backEnabled) {
            if (!firstLoad || !isVisible()) {
                return;
            }
            locationSearchPending = false;
            checkLocationState();
            firstLoad = false;
        } else {
            MainActivity.backEnabled = true;
        }
    }

    /**
     * On a fresh visible load, clears the pending search and reconnects. The new connection calls
     * onConnected, which sets the flag again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if (!firstLoad || !isVisible()) {
            return;
        }
        locationSearchPending = false;
        locationClient.connect();
        firstLoad = false;
    }



    /**
     * A fix with accuracy at or below min_location_accuracy stops updates, saves the coordinates
     * as text and starts the nearby search. Every call, accepted or not, increments the attempt
     * count. Once the count exceeds max_location_attempts, updates stop and the timeout dialog
     * offers the general search. Example: with a maximum of 5, the sixth inaccurate fix triggers
     * the timeout.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {
        try {
            int minAccuracy = getResources().getInteger(
                    IntegerIds.min_location_accuracy);
            int maxAttempts = getResources().getInteger(
                    IntegerIds.max_location_attempts);
            if (location.hasAccuracy() && location.getAccuracy() <= minAccuracy) {
                locationUpdateCount = 0;
                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
                PrefsUtils.putStringPref(getContext(),"user_latitude",
                        String.valueOf(location.getLatitude()));
                PrefsUtils.putStringPref(getContext(),"user_longitude",
                        String.valueOf(location.getLongitude()));
                PrefsUtils.putBooleanPref(getContext(),
                        "user_coordinates_saved",
                        true);
                this.lastLocation = location;
                searchNearbyStations(location.getLatitude(), location.getLongitude());
            }
            locationUpdateCount++;
            if (locationUpdateCount > maxAttempts) {
                locationUpdateCount = 0;
                if (locationClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
                }
                if (host != null && isAdded()) {
                    locationTimeoutDialog = DialogFactory.createDialogWithTwoButtons(
                            host,
                            host.getResources().getString(StringIds.location_timeout_title),
                            host.getResources().getString(StringIds.location_timeout_message),
                            host.getResources().getString(StringIds.ok),
                            this::onLocationTimeoutContinue,
                            null,
                            null);
                    locationTimeoutDialog.show();
                    openDialogs.add(locationTimeoutDialog);
                }
            }
        } catch (Exception exception) {
            // Any exception while handling a fix is logged here and does not propagate to the
            // location client.
            exception.printStackTrace();
            String msg = "Error occurred onLocationChanged";
            Log.e("SELECT_STATION_FRAGMENT", msg, exception);
        }

    }

    private void onLocationTimeoutContinue(View view) {
        locationTimeoutDialog.dismiss();
        loadStations("continue");
    }

    public void onLoadError(String message) {
    }

    /**
     * Filters only when stations are loaded, and fewer than three characters clear the filter.
     * Example: a gives the full list, abc filters by abc. Returning false leaves the default
     * SearchView handling in place.
     */
    @Override
    public boolean onQueryTextChange(String criteria) {
        if (stations.size() > 0) {
            if (criteria.length() >= 3) {
                stationAdapter.filter(criteria);
            } else {
                stationAdapter.filter("");
            }
        }
        return false;
    }


    /**
     * Submitting filters with any length, including fewer than three characters.
     */
    @Override
    public boolean onQueryTextSubmit(String criteria) {
        stationAdapter.filter(criteria);
        return false;
    }

    @Override
    public boolean onClose() {
        stationAdapter.filter("");
        return false;
    }

    public void onSessionClosed() {
    }

    /**
     * The text null means no message came with the failure, and the generic request-failed text is
     * shown. Any other text is shown as it is. A real null shows nothing but still hides the
     * progress.
     */
    @Override
    public void showError(String error) {
        ((RefuelHost) host).hideProgress();
        if (error != null) {
            if (error.equals("null")) {
                alertDialog = DialogFactory.createDialogWithTwoButtons(
                        getContext(),
                        null,
                        getResources().getString(StringIds.request_failed_message),
                        getResources().getString(StringIds.ok),
                        this::onEmptySearchDismiss,
                        null,
                        null);
            } else {
                alertDialog = DialogFactory.createDialogWithTwoButtons(
                        getContext(),
                        null,
                        error,
                        getResources().getString(StringIds.ok),
                        this::onNoConnectionDismiss,
                        null,
                        null);
            }
            openDialogs.add(alertDialog);
            alertDialog.show();
        }
    }

    /**
     * firstLoad is set so the next connection callback counts as a fresh load. While
     * paymentPending is true, open dialogs and the refresh indicator are left as they are.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        inBackground = true;
        firstLoad = true;
        if (!paymentPending) {
            if (host != null && !host.isDestroyed()) {
                for (AlertDialog dialog : openDialogs) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
            stopRefreshing();
        }
    }

    /**
     * Answer of the general search. It stores the list, marks the cache ready and runs
     * loadStations with continue. A null list shows the stations error instead.
     */
    @Override
    public void showProductStations(ArrayList<GasStation> loadedStations) {
        if (host != null && isAdded()) {
            stations.clear();
            if (loadedStations != null) {
                stations.addAll(loadedStations);
                this.stationCache.setStations(loadedStations);
                this.stationCache.setReady(Boolean.TRUE);
                loadStations("continue");
            } else {
                networkErrorDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        host.getResources().getString(StringIds.stations_error_title),
                        host.getResources().getString(StringIds.stations_error_message),
                        host.getResources().getString(StringIds.ok),
                        this::onStationsLoadFailedDismiss,
                        null,
                        null);
                networkErrorDialog.show();
                openDialogs.add(networkErrorDialog);
                if (host != null) {
                    ((RefuelHost) host).hideProgress();
                }
                stopRefreshing();
            }
        }
    }

    private void onStationsLoadFailedDismiss(View view) {
        networkErrorDialog.dismiss();
    }

    /**
     * When paused, paymentPending stays true and onResume opens the QR screen later from the saved
     * station.
     */
    @Override
    public void onReserveSuccess(GasStation station, String matchCode, boolean requestMileage) {
        if (host != null) {
            transactionMatchCode = matchCode;
            awaitingStationSelect = true;
            if (!inBackground) {
                openQrCode(station);
                paymentPending = false;
            }
        }
    }
    public void onRefreshComplete() {
    }

    @Override
    public void onCardListUpdated(ArrayList<FleetCard> arrayList, ApiResult channel) {
        // The card list could not be fetched: the progress of loadCards ends here.
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
    }

    /**
     * Rebuilds the visible list from the server answer. Header entries are dropped, charging
     * stations are removed unless charging_stations_active is set, and new headers are added.
     * Example: [header, fuel A, ChargingStation B] with charging off becomes fuel A plus its
     * headers.
     */
    @Override
    public void onProductStations(ArrayList<GasStation> filteredStations, String parameter) {
        if (PrefsUtils.getBooleanPref(host, "is_default_filtering")) {
            PrefsUtils.putIntPref(host, "radius_search_value", 300);
            PrefsUtils.putStringPref(getContext(), "filter_search_method", "user_loc_stations_search");
        }
        ArrayList<GasStation> filterStations = new ArrayList<>();
        boolean isChargingActive = PrefsUtils.getBooleanPref(host, "charging_stations_active");
        for (GasStation station : filteredStations) {
            if (!station.isNamed()) {
                filterStations.add(station);
                if (!isChargingActive) {
                    if (station.getType().equals("ChargingStation")) {
                        filterStations.remove(station);
                    }
                }
            }
        }
        StationParser.addHeaderItems(host, filterStations);
        stationAdapter.setItems(filterStations, true);
        stationCache.setFilteredStations(filterStations);
        stationCache.setReady(Boolean.TRUE);


        // A non-empty result enables the map. An empty one shows the no-results text and dialog,
        // resets the fuel type to no_selection and disables the map.
        if (filterStations.size() > 0) {
            if (parameter.equals("stations_found_in_area")) {
                showSelectStationDialog(filterStations);
            }
            if (emptyText != null) {
                emptyText.setVisibility(View.INVISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
                ViewUtils.setViewGroupEnabled(true, mapContainer);
        } else {
            String message = this.host.getResources().getString(StringIds.no_stations_found);
            if (emptyText != null) {
                emptyText.setText(message);
                emptyText.setVisibility(View.VISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }

            noStationsDialog = DialogFactory.createDialogWithTwoButtons(
                    host,
                    host.getResources().getString(StringIds.no_results_title),
                    getString(StringIds.no_results_message),
                    this.host.getResources().getString(StringIds.ok),
                    this::onNoResultsDismiss,
                    null,
                    null);
            noStationsDialog.show();
            openDialogs.add(noStationsDialog);
            PrefsUtils.putStringPref(this.host, "fuel_type_search_value", "no_selection");
            ViewUtils.setViewGroupEnabled(false, mapContainer);
        }
       if (host != null) {
            ((RefuelHost) host).hideProgress();
       }
        // Cards are fetched only when the payment type, read once in onCreateView, is not other
        // payment.
        if (!otherPaymentSelected) {
            loadCards();
        }
    }

    /**
     * Asks for the plate before a station with a PIN can be selected. The confirm button validates
     * it through stationSearcher, and the answer arrives in showPinResult.
     */
    public void showPlateInputDialog(final String stationGuid) {
        inputDialog = new AlertDialog.Builder(getContext()).create();
        View view = getLayoutInflater().inflate(LayoutIds.dialog_plate_input, null);
        inputDialog.setView(view);
        TextView title = view.findViewById(ViewIds.dialog_title);
        Button confirmButton = view.findViewById(ViewIds.dialog_button);
        title.setText(getString(StringIds.enter_plate));
        confirmButton.setOnClickListener(v -> onPlateConfirm(view, stationGuid, v));
        openDialogs.add(inputDialog);
        inputDialog.show();
    }

    /**
     * An empty plate keeps the dialog open, shows a toast and focuses the field again after 100 ms
     * to bring the keyboard back.
     */
    private void onPlateConfirm(View view, String stationGuid, View v) {
        EditText plateInput = view.findViewById(ViewIds.plate_input);
        String plate = plateInput.getText().toString();
        if (plate.isEmpty()) {
            Toast.makeText(getContext(), getString(StringIds.plate_required), Toast.LENGTH_SHORT).show();
            plateInput.postDelayed(() -> showKeyboard(plateInput), 100L);
        } else {
            stationSearcher.validatePin(stationGuid, plate);
            inputDialog.dismiss();
            ((RefuelHost) host).showProgress();
        }
    }

    private void showKeyboard(EditText plateInput) {
        plateInput.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)
                host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(plateInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void onStatus(String status) {
    }

    /**
     * A valid plate continues with the station kept by showStations. A failed check shows the
     * pin_check_failed message.
     */
    @Override
    public void showPinResult(boolean pinSet) {
        ((RefuelHost) host).hideProgress();
        if (pinSet) {
            selectStation(selectedStation);
        } else {
            alertDialog = DialogFactory.createDialogWithTwoButtons(
                    getContext(),
                    null,
                    getResources().getString(StringIds.pin_check_failed),
                    this.getResources().getString(StringIds.ok),
                    this::onNoConnectionDismiss,
                    null, null);
            openDialogs.add(alertDialog);
            alertDialog.show();
        }
    }

    private void onOicpChargePointConfirmed(GasStation station, View view) {
        chargePointDialog.dismiss();
        openMapsForStation(station);
    }

    private void dismissChargePointDialog(View view) {
        chargePointDialog.dismiss();
    }

    /**
     * Details answer for a clicked station. The first real entry after a possible header is used;
     * for example, [header, S] picks S.
     */
    @Override
    public void showStations(ArrayList<GasStation> stations) {
        int mainIndex = 0;
        if (stations.get(0).isNamed()) {
            mainIndex = 1;
        }
        selectedStation = stations.get(mainIndex);

        ((RefuelHost) getActivity()).hideProgress();
        // Comparing with Boolean.TRUE makes a null value count as no PIN.
        if (Boolean.TRUE.equals(selectedStation.getHasStationPin())) {
            showPlateInputDialog(selectedStation.getGuid());
        } else {
            selectStation(selectedStation);
        }

    }

    /**
     * Outdoor stations and the other-payment type go to a station screen directly. PACE stations
     * go to PaceStationFragment, car e-wallet stations to the PPOI check, and all others to pump
     * selection. Indoor stations with any other payment type are reserved instead, and the answer
     * arrives in onReserveSuccess.
     */
    private void selectStation(GasStation station) {
        if (host != null) {
            final String paymentType = PrefsUtils.getStringPref(getContext(), "payment_type_value");
            if (station.getEnvironmentInUse().equals("Outdoor") || paymentType.equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name())) {
                Bundle props = new Bundle();
                props.putSerializable("selected_station", station);
                PrefsUtils.putBooleanPref(getContext(), "display_cards_popup", true);
                Fragment fragment;
                if (station.getType().equals("PaceStation")) {
                    fragment = new PaceStationFragment();
                    fragment.setArguments(props);
                    ((FragmentNavigator) host).showFragment(fragment, "PACE_STATION_FRAGMENT");
                } else {
                    if (PrefsUtils.getBooleanPref(getContext(), "is_car_e_wallet_user") && hasCarWallet) {
                        stationSearcher.checkPpoi(station);
                        ((RefuelHost) host).showProgress();
                    } else {
                        fragment = new PumpSelectionFragment();
                        fragment.setArguments(props);
                        ((FragmentNavigator) host).showFragment(fragment, "SELECT_PUMP_FRAGMENT");
                    }
                }
                // The adapter's full item list becomes the stations field, so later loadStations
                // calls work from what the adapter holds.
                if (stationAdapter != null && stationAdapter.getAllItems() != null) {
                    this.stations = new ArrayList<>(stationAdapter.getAllItems());
                }
                selectedStationHolder.setChargePoint(station);
            } else {
                // Example: a tap 600 ms after the previous reservation start returns here, while
                // one after 1200 ms proceeds.
                long now = SystemClock.elapsedRealtime();
                if (now - lastStationClickTime < 1000L) {
                    return;
                }
                lastStationClickTime = SystemClock
                        .elapsedRealtime(); // Save current click time
                if (host != null) {
                    ((RefuelHost) host).showProgress();
                }
                // Stored as JSON under selected_station so onResume can open the QR screen after a
                // pause.
                final String json = new Gson().toJson(station);
                PrefsUtils.putStringPref(getContext(),
                        "selected_station", json);
                if (reservationApi == null) {
                    reservationApi = new ReservationApi(this, host);
                }
                reservationApi.reserveIndoor(station);
                paymentPending = true;
                awaitingStationSelect = false;
            }
        }
    }

    /**
     * Takes the activity as host and builds the location client and the activity-scoped view
     * models. The client is not connected here; resetFilterState connects it from onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getActivity();
        locationProvider = LocationServices.getFusedLocationProviderClient(host);
        locationProvider = LocationServices.getFusedLocationProviderClient(getActivity());
        if (host != null) {
            locationClient = new GoogleApiClient.Builder(host.getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            selectedStationHolder = new ViewModelProvider(host).get(ChargingViewModel.class);
            stationCache = new ViewModelProvider(host).get(StationsViewModel.class);
            stationSearcher = new StationApi(this, this, host);
        }
        stations = new ArrayList<>();
        chargePoints = new ArrayList<>();
        // backEnabled starts true, so the first connection runs the location checks.
        MainActivity.backEnabled = true;
        permissionToastShown = false;
    }

    /**
     * The adapter is created before resetFilterState and the cache check, which both use it. A
     * cached list is shown with criteria back and backEnabled is cleared, so the next onConnected
     * only sets the flag again instead of searching.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_stations, container, false);
        otherPaymentSelected = PrefsUtils.getStringPref(getContext(), "payment_type_value")
                .equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name());
        if (host != null) {
            ((HostActivityCallbacks) host).setToolbarVisibility(View.GONE);
            ((HostActivityCallbacks) host).setToolbarTitle(getString(StringIds.stations_title));
            ((HostActivityCallbacks) host).configureToolbar(true, true);
            ((HostActivityCallbacks) host).selectTab(0, true);
            SearchManager searchManager = (SearchManager) host.getSystemService(Context.SEARCH_SERVICE);
            searchView = view.findViewById(ViewIds.search_view);
            mapContainer = view.findViewById(ViewIds.map_container);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(host.getComponentName()));
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                searchView.setFocusable(false);
                searchView.clearFocus();
            }
        }
        // The locate button is looked up in the activity layout, not in this fragment's view.
        FloatingActionButton fab = host.findViewById(ViewIds.locate_fab);
        locateFab = fab;
        if (fab != null) {
            fab.setOnClickListener(this::onLocateClicked);
        }
        SwipeRefreshLayout layout = view.findViewById(ViewIds.swipe_refresh);
        refreshLayout = layout;
        if (layout != null) {
            layout.setOnRefreshListener(this::resetSearch);
        }
        emptyText = view.findViewById(ViewIds.empty_text);
        RecyclerView stationList = view.findViewById(ViewIds.stations_list);
        sortStations();
        if (stationList != null) {
            stationList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            stationList.setHasFixedSize(true);
            stationList.setAdapter(stationAdapter = new ItemListAdapter(getContext(), this));
        }
        // Only a fresh creation counts as a first load; a restored state leaves firstLoad as it
        // was.
        if (savedInstanceState == null) {
            firstLoad = true;
        }
        resetFilterState();
        if (stationCache.hasCache() && stationCache.getStations() != null) {
            stations.addAll(stationCache.getStations());
            loadStations("back");
            MainActivity.backEnabled = false;
        } else {
            MainActivity.backEnabled = true;
        }
        // Observing with the view lifecycle owner stops news updates once this view is destroyed.
        stationCache.getNewsAvailable().observe(getViewLifecycleOwner(), this::onNewsFlagChanged);
        return view;
    }

    /**
     * Location updates stop and the client disconnects together with the view. onCreateView
     * connects it again through resetFilterState.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            locationClient.disconnect();
        }
    }

    /**
     * Handles request 131 only. Granted: the toggle is enabled, the notification and location
     * flows continue and default filtering is switched on. Denied: if the system will not show the
     * prompt again, a dialog offers the app settings; otherwise the permission is requested again.
     * The toast appears once per onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 131) {
            MainActivity.backEnabled = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                host.findViewById(ViewIds.location_toggle).setEnabled(true);
                if (locateFab != null && locateFab.getVisibility() == View.VISIBLE) {
                    locateFab.setVisibility(View.GONE);
                }
                requestNotificationPermission();
                requestLocationUpdates();
                PrefsUtils.putBooleanPref(host, "is_default_filtering", true);
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissionDeniedDialog = DialogFactory.createDialogWithTwoButtons(
                            host,
                            getString(StringIds.location_disabled_title),
                            getString(StringIds.location_permission_denied),
                            getString(StringIds.open_settings),
                            this::onOpenAppSettings,
                            getResources().getString(StringIds.close),
                            this::onPermissionDeniedSkip);
                    permissionDeniedDialog.show();
                    openDialogs.add(permissionDeniedDialog);
                } else {
                    checkLocationPermission();
                }
                if (!permissionToastShown) {
                    Toast.makeText(getContext(), getResources().getString(StringIds.location_permission_required), Toast.LENGTH_LONG).show();
                    permissionToastShown = true;
                }
            }
        }
    }

    /**
     * Appends the loaded charging points to chargePoints. A null answer shows the stations error
     * and ends progress.
     */
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> chargingPoints) {
        if (host != null && isAdded()) {
            if (chargingPoints != null) {
                chargePoints.addAll(chargingPoints);
            } else {
                networkErrorDialog = DialogFactory.createDialogWithTwoButtons(
                        host,
                        host.getResources().getString(StringIds.stations_error_title),
                        host.getResources().getString(StringIds.stations_error_message),
                        host.getResources().getString(StringIds.ok),
                        this::onStationsLoadFailedDismiss,
                        null,
                        null);
                networkErrorDialog.show();
                openDialogs.add(networkErrorDialog);
                if (host != null) {
                    ((RefuelHost) host).hideProgress();
                }
                stopRefreshing();
            }
        }
    }

    /**
     * Copies the first default card's PIN and mileage settings into preferences. ignore_pin_flag
     * is true unless the card asks for a PIN.
     */
    @Override
    public void onCardsLoaded(CardList cardList, ApiResult channel) {
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
        if (cardList != null) {
            // Store the settings of the first default card
            for (PaymentCard card : cardList.getFleetCards()) {
                if (card.isDefault()) {
                    defaultFleetCardSet = true;
                    PrefsUtils.putBooleanPref(getContext(), "default_fleet_card_set", true);
                    boolean ignorePin = !Boolean.TRUE.equals(card.getRequestPin());
                    boolean requestMileage = Boolean.TRUE.equals(card.getRequestMileage());
                    PrefsUtils.putBooleanPref(getContext(), "ignore_pin_flag", ignorePin);
                    PrefsUtils.putBooleanPref(getContext(), "request_mileage", requestMileage);
                    break;
                }
            }
        }
        // With no default card, two or more cards send the user to choose one. One card is sent as
        // the default directly; with no card nothing is set.
        if (!defaultFleetCardSet && cardList != null) {
            // Example: two cards without a default open FleetCardFragment on tab 3 so the user can
            // pick one. A single card is sent as the default directly.
            int size = cardList.getFleetCards().size();
            int expiryYear = 0;
            if (size >= 2) {
                // Let the user choose the default card
                PrefsUtils.putBooleanPref(getContext(), "default_fleet_card_set", false);
                Fragment fragment = new FleetCardFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("set_default_fleet_card", true);
                bundle.putBoolean("enable_back_button", true);
                bundle.putString("fragment_name", "SELECT_STATION_FRAGMENT");
                fragment.setArguments(bundle);
                ((FragmentNavigator) host).showFragment(fragment, "CARDS_FRAGMENT");
                ((HostActivityCallbacks) host).selectTab(3, true);
            } else if (size == 1) {
                PaymentCard card = cardList.getFleetCards().get(0);
                String expiryMonth;
                if (card.getExpiryDate() != null) {
                    // The expiry text is read as the year from its first four characters and the
                    // month from characters 5 and 6, so it must have that layout.
                    expiryYear = Integer.parseInt(card.getExpiryDate().substring(0, 4));
                    expiryMonth = card.getExpiryDate().substring(5, 7);
                } else {
                    expiryMonth = "";
                }
                boolean isDefault = card.isDefault();
                if (isDefault) {
                    boolean ignorePin = !Boolean.TRUE.equals(card.getRequestPin());
                    boolean requestMileage = Boolean.TRUE.equals(card.getRequestMileage());
                    PrefsUtils.putBooleanPref(getContext(), "ignore_pin_flag", ignorePin);
                    PrefsUtils.putBooleanPref(getContext(), "request_mileage", requestMileage);
                }
                String holderName = card.getVehicleLicensePlate();
                // The card is rebuilt as a FLEETCARD with its plate as holder name. setDefaultCard
                // reads only its guid.
                setDefaultCard(new FleetCard(card.getGuid(), null, null, "FLEETCARD", card.getNumber(), holderName,
                        null, Integer.valueOf(expiryYear), expiryMonth, null, null, null, Boolean.valueOf(isDefault)));
            }
        }
    }

    /**
     * A success reloads the cards, so onCardsLoaded now finds the default. Anything else shows the
     * request-failed dialog. default_fleet_card_set is stored as true in both cases.
     */
    @Override
    public void onDefaultCardSet(SimpleResponse response, ApiResult channel) {
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }
        if (response != null && Objects.equals(response.getSuccess(), "success")) {
            if (Objects.equals(response.getSuccess(), "success")) {
                loadCards();
            }
        } else if (host != null && isAdded()) {
            fleetErrorDialog = DialogFactory.createDialogWithTwoButtons(
                    host,
                    getResources().getString(StringIds.request_failed_title),
                    getResources().getString(StringIds.request_failed_message),
                    host.getResources().getString(StringIds.ok),
                    this::onFleetErrorDismiss,
                    null,
                    null);
            fleetErrorDialog.show();
        }
        PrefsUtils.putBooleanPref(getContext(), "default_fleet_card_set", true);
    }

    @Override
    public void onAliasInserted(RedirectResponse response, ApiResult channel) {}

    /**
     * These failure callbacks take no action on this screen.
     */
    public void onReservationFailed(String message) {}

    public void onPaymentFailed(String message) {}

    public void onStationError(String message) {}

    public void onSessionError(String message) {}

    public void onTokenError(String message) {}

    public void onRequestTimeout() {}

}
