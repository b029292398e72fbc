/*
 * Shows the filtered stations as clustered bubble markers on a Google map, with a bottom sheet
 * that lists the stations, a selected station's fuel products and its charging points. Data comes
 * from the activity-scoped StationsViewModel: onStationsChanged rebuilds the markers, fits the
 * camera, refills the sheet adapter and expands or collapses the sheet. Tapping a marker shows
 * that station in the sheet and asks StationApi for its details and ChargingApi for its charging
 * points; the results come back through showStations and onChargingPointsLoaded. These share
 * allPrivateConnectors, which is emptied on each tap. The map controller and cluster manager exist
 * only after getMapAsync completes. Lifecycle calls are forwarded to the MapView by hand.
 */
package app.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.daasuu.bl.BubbleLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zenvoto.mobile_terminal.activities.FilterActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.adapter.FuelTypeAdapter;
import app.adapter.ChargerListAdapter;
import app.adapter.ItemListAdapter;

import com.zenvoto.mobile_terminal.R;

import app.api.StationApi;
import app.api.ChargingApi;

import host.RefuelHost;
import host.FragmentNavigator;

import app.model.FuelPump;
import app.model.FuelProduct;
import app.model.ChargingPoint;
import app.model.GasStation;
import app.model.StationMarker;

import app.stations.StationEventListener;
import stations.StationsView;
import app.stations.StationsFragment;
import app.stations.StationsTabsFragment;
import stations.StationsListener;

import app.helpers.DialogFactory;
import app.helpers.PrefsUtils;
import app.helpers.ViewHeightAnimator;
import app.helpers.ViewUtils;

import viewmodels.StationsViewModel;

public class MapFragment extends Fragment implements ItemListAdapter.ItemListListener, StationsListener, StationEventListener, StationsView, OnMapsSdkInitializedCallback {
    // Constants
    private static final String TAG = "MAP_TAG";
    /**
     * Request code for FilterActivity; onActivityResult handles results with this code and passes
     * all others to the superclass.
     */
    private static final int FILTERS_REQUEST_CODE = 8700;
    /**
     * Preference key for the fuel type chosen in the filters. The filter getters and the marker
     * bitmap builder read it.
     */
    private static final String KEY_FUEL_TYPE = "fuel_type_search_value";
    /**
     * Value stored under KEY_FUEL_TYPE when no fuel type is chosen; the filter getters turn it
     * into null.
     */
    private static final String VALUE_NO_SELECTION = "no_selection";
    /**
     * Lazily created by getInstance; the public constructor can still create other instances.
     */
    private static MapFragment instance = null;
    /**
     * Set to true by onActivityResult when FilterActivity reports changed filters; this class only
     * sets it and does not reset it.
     */
    public static boolean isFilterChanged = false;
    /**
     * Set to true by onActivityResult for both the "close" and the "filters_changed" status.
     */
    public static boolean isFilterActivityClosed = false;
    // Map  objects
    private MapView mapView;
    /**
     * Assigned in the getMapAsync callback. Until then it is null, and updateMapItems checks this
     * before touching the map.
     */
    private GoogleMap mapController;
    /**
     * Adapter for the station list in the sheet. onStationsChanged creates it on the first
     * non-empty list after each new view, and onDestroyView drops it. onClusterItemClicked and
     * showStations use it without a null check, so they need it to exist.
     */
    private ItemListAdapter connectorsAdapter;
    private FragmentActivity mContext;
    /**
     * Page taken from the host ViewPager's adapter at StationsTabsFragment.LIST_PAGE; item clicks
     * in the sheet are forwarded to it.
     */
    private StationsFragment listFragment;
    /**
     * Holds the fuel products of the single station that showStationConnectors picked; shown in
     * connectorsRv.
     */
    private FuelTypeAdapter stationConnectorsAdapter;
    /**
     * Holds the charging points from ChargingApi; shown in generalConnectorsRv.
     */
    private ChargerListAdapter parentConnectorsAdapter;
    private RecyclerView connectorsRv,generalConnectorsRv;
    /**
     * Created in initializeClusterManager inside the map-ready callback, so it is null until the
     * map exists.
     */
    private ClusterManager<StationMarker> clusterManager;
    /**
     * Charging points for the last tapped station. onClusterItemClicked empties it, and
     * onChargingPointsLoaded fills it only while it is empty, so the first non-null reply after a
     * tap is kept.
     */
    private ArrayList<ChargingPoint> allPrivateConnectors = null;
    /**
     * Last station whose products showStationConnectors placed in the product panel.
     */
    private GasStation selectedStation;
    private BottomSheetBehavior mBottomSheetBehavior;
    private StationApi stationApi;
    private ChargingApi chargingApi;
    /**
     * Kept so that the next onCreateView can remove it from the pager before adding a new one.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private StationsViewModel stationsViewModel;
    private Button openInMapsButton;
    private ConstraintLayout privateConnectors,generalConnectors;
    private RecyclerView locationDataRv;
    private ImageView arrowPrivateConnectors,arrowGeneralConnectors;
    /**
     * Expanded state of each panel. Each arrow click flips its flag, and refilling a panel resets
     * it to collapsed.
     */
    private boolean isOpenPrivateConnectors = false,isOpenGeneralConnectors = false;
    /**
     * Row counts for the expanded panel height, which is count * 32 + 16 dp.
     */
    private int privateChildrenConnectors = 0,generalChildrenConnectors = 0;
    private AlertDialog locationUnavailableDialog;
    /**
     * Target of the Open in maps button. Set only when the list is one station, or a named entry
     * followed by one station; otherwise null.
     */
    private LatLng selectedLocation= null;

    /**
     * Every charging-points error dialog is added here after it is shown.
     */
    private List<AlertDialog> dialogsList = new ArrayList<>();
    /**
     * Camera zoom recorded each time the camera goes idle. MarkerRenderer stops drawing clusters
     * once it reaches 15.
     */
    private float mapZoom = 1.0f;

    // Constructor
    public MapFragment() {
    }


    /**
     * Returns the same instance on every call once created; it is not synchronized, so only
     * main-thread callers get that guarantee.
     */
    public static MapFragment getInstance() {
        if (instance == null)
            instance = new MapFragment();
        return instance;
    }

    /**
     * Package-private so that ExpandSheetRunnable can reach it. It is null until onCreateView has
     * run.
     */
    BottomSheetBehavior getBottomSheet() {
        return mBottomSheetBehavior;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProvider keyed on the activity returns that activity's StationsViewModel, so
        // this fragment sees the same filtered list as the other fragments in the activity. If
        // there is no activity yet, the model stays null.
        mContext = getActivity();
        if (mContext != null) {
            stationsViewModel = new ViewModelProvider(mContext).get(StationsViewModel.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        // A new empty list for each view, so the first charging-points reply after creation is
        // accepted.
        allPrivateConnectors = new ArrayList<>();
        // Setup the bottom sheet
        BottomSheetBehavior bottomSheetBehavior = null;
        RelativeLayout bottomSheetRlView = v.findViewById(R.id.bottom_sheet_map);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetRlView);
        bottomSheetBehavior.setHideable(false);

        // The sheet must be kept in a field, because the observer, the click handlers and the API
        // callbacks all reach it here rather than through the view.
        this.mBottomSheetBehavior = bottomSheetBehavior;
        // The peek height is 290 pixels here. onStationsChanged raises it to 370 when the
        // adapter has details.
        mBottomSheetBehavior.setPeekHeight(290);
        // This fragment is passed for two parameters, together with the activity taken in
        // onCreate.
        this.stationApi  = new StationApi(this,this, mContext);


        // Initialize the location info views
        locationDataRv = v.findViewById(R.id.clusterLocations_recyclerView);
        if (locationDataRv != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            locationDataRv.setLayoutManager(layoutManager);
            locationDataRv.setHasFixedSize(true);
        }

        openInMapsButton = v.findViewById(R.id.btnAddLocationToGoogleCalendar);
        // Opens selectedLocation in a maps app; the button is visible only while a single station
        // is selected.
        openInMapsButton.setOnClickListener(this::onOpenInMapsClicked);
        privateConnectors = v.findViewById(R.id.map_fragment_private_connectors_layout);
        generalConnectors = v.findViewById(R.id.map_fragment_general_connectors_layout);

        arrowPrivateConnectors = v.findViewById(R.id.map_fragment_arrow_private_icon);
        isOpenPrivateConnectors = false;
        if (arrowPrivateConnectors != null){
            arrowPrivateConnectors.setOnClickListener(this::onArrowPrivateConnectorsClicked);
        }

        arrowGeneralConnectors = v.findViewById(R.id.map_fragment_arrow_general_icon);
        isOpenGeneralConnectors = false;
        if(arrowGeneralConnectors != null){
            arrowGeneralConnectors.setOnClickListener(this::onArrowGeneralConnectorsClicked);
        }

        connectorsRv = v.findViewById(R.id.connectors_recyclerView);
        if (connectorsRv != null){
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            connectorsRv.setLayoutManager(layoutManager);
            connectorsRv.setHasFixedSize(true);
        }

        generalConnectorsRv = v.findViewById(R.id.general_connectors_recyclerView);
        if (generalConnectorsRv != null){
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            generalConnectorsRv.setLayoutManager(layoutManager);
            generalConnectorsRv.setHasFixedSize(true);
        }

        ImageView btnClose = v.findViewById(R.id.ivCloseButton);
        // Set filter button clicked
        ImageView filterMapButton = v.findViewById(R.id.map_fragment_iv_filters);
        // The filter screen returns through onActivityResult with FILTERS_REQUEST_CODE.
        filterMapButton.setOnClickListener(this::onFiltersButtonClicked);

        // Create the map view
        this.mapView = v.findViewById(R.id.map_fragment);
        // MapView needs its lifecycle forwarded by hand. onCreate must come before getMapAsync;
        // onResume is called here at once, and onResume, onPause, onLowMemory and onDestroy below
        // keep the view in step afterwards.
        mapView.onCreate(savedInstanceState);

        mapView.onResume();
        // Initialize the map data
        if (mContext != null) {
            try {
                // Asks for the latest renderer; the SDK reports the renderer it chose through
                // onMapsSdkInitialized. An exception is only printed, and the map is still
                // requested.
                MapsInitializer.initialize(mContext.getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs once the map is ready. Until then mapController and clusterManager are null, so
            // lists the observer delivers earlier draw no markers.
            mapView.getMapAsync(googleMap -> {
                // Create the map controller
                this.mapController = googleMap;
                // The my-location layer is turned on only if fine location is already granted;
                // this fragment does not ask for the permission.
                if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    mapController.setMyLocationEnabled(true);

                // Adds 36 pixels of padding at the bottom of the map area.
                mapController.setPadding(0,0,0,36);
                initializeClusterManager();
                // Created inside the map callback, which runs on the main thread, so delayed sheet
                // changes posted through it also run there.
                Handler handler = new Handler();

                clusterManager.setOnClusterItemClickListener(item -> onClusterItemClicked(handler, item));
                // The listeners are attached after initializeClusterManager, because
                // clusterManager is created there.
                clusterManager.setOnClusterClickListener(this::onClusterClicked);
            });
        }
        // Initialize data observer
        if(stationsViewModel != null)
            stationsViewModel.getFilteredStations().observe(getViewLifecycleOwner(),
                    this::onStationsChanged);
        // The container must be the ViewPager hosting this page: any other parent fails the cast,
        // and a null container causes a NullPointerException.
        ViewPager viewPager = (ViewPager)container;
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) viewPager.getAdapter();
        if (adapter != null)
            this.listFragment = (StationsFragment) adapter.getItem(StationsTabsFragment.LIST_PAGE);

        // The listener of an earlier view is removed so that listeners do not pile up.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // State 0 is ViewPager.SCROLL_STATE_IDLE. Once a page swipe settles, the markers
                // are rebuilt from the current filtered list.
                if (state == 0) {
                    ArrayList<GasStation> listItems = null;
                    // This call has no null check on stationsViewModel, unlike the observer setup
                    // above.
                    listItems = stationsViewModel.getFilteredStations().getValue();

                    // updateMapItems accepts null and then just clears the map.
                    updateMapItems(listItems);
                }
            }
        });

        View draggableView = bottomSheetRlView.findViewById(R.id.clusterLocations_draggableView);
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Reads the behaviour's current state rather than newState. The handle is light
                // while collapsed and dark in every other state, including dragging.
                if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    draggableView.setBackgroundResource(R.drawable.draggable_light_shape);
                } else {
                    draggableView.setBackgroundResource(R.drawable.draggable_dark_shape);
                }
            }
        });
        return v;
    }

    private void onFiltersButtonClicked(View v) {
        // Start actions activity
        Intent intent = new Intent(mContext, FilterActivity.class);
        startActivityForResult(intent, FILTERS_REQUEST_CODE);
        // overridePendingTransition must come right after starting the activity to affect that
        // transition.
        mContext.overridePendingTransition(R.anim.bottom_up,R.anim.stay);
    }

    /**
     * Switches the fuel products panel between a collapsed height of 48 dp and count * 32 + 16 dp.
     * For example, 3 products expand to 3 * 32 + 16 = 112 dp. Collapsing calls keepSelectedOnly
     * and expanding calls moveSelectedFirst, each with the current fuel filter, or null if none is
     * set.
     */
    private void onArrowPrivateConnectorsClicked(View v) {
        if (isOpenPrivateConnectors){
            stationConnectorsAdapter.keepSelectedOnly(getSelectedFilter());
            ViewHeightAnimator.animateHeight(privateConnectors, ViewUtils.dpToPx(getContext(),48));
            arrowPrivateConnectors.setRotation(0);
        }else {
            stationConnectorsAdapter.moveSelectedFirst(getSelectedFilter());
            int margin = privateChildrenConnectors * 32 + 16;
            int size = ViewUtils.dpToPx(getContext(), margin);
            ViewHeightAnimator.expandView(privateConnectors, ViewUtils.dpToPx(getContext(),48), size);
            arrowPrivateConnectors.setRotation(180);
        }

        // The flag flips after the animation is started, so the next click takes the other branch.
        isOpenPrivateConnectors = !isOpenPrivateConnectors;
    }

    /**
     * Same switch for the charging points panel, using showOnly when collapsing and
     * sortSelectedFirst when expanding. For example, 2 charging points expand to 2 * 32 + 16 = 80
     * dp.
     */
    private void onArrowGeneralConnectorsClicked(View v) {
        if (isOpenGeneralConnectors){
            parentConnectorsAdapter.showOnly(getSelectedChildFilter());
            ViewHeightAnimator.animateHeight(generalConnectors, ViewUtils.dpToPx(getContext(),48));
            arrowGeneralConnectors.setRotation(0);
        }else {
            parentConnectorsAdapter.sortSelectedFirst(getSelectedChildFilter());
            int margin = generalChildrenConnectors * 32 + 16;
            int size = ViewUtils.dpToPx(getContext(), margin);
            ViewHeightAnimator.expandView(generalConnectors, ViewUtils.dpToPx(getContext(),48), size);
            arrowGeneralConnectors.setRotation(180);
        }

        isOpenGeneralConnectors = !isOpenGeneralConnectors;
    }


    /**
     * Returns the stored fuel type, or null when it is empty or equals VALUE_NO_SELECTION. The
     * preference is read up to three times.
     */
    private String getSelectedFilter(){
        if (!PrefsUtils.getStringPref(getContext(), KEY_FUEL_TYPE).isEmpty() && !PrefsUtils.getStringPref(getContext(), KEY_FUEL_TYPE).equals(VALUE_NO_SELECTION))
            return PrefsUtils.getStringPref(getContext(), KEY_FUEL_TYPE);

        return null;
    }

    /**
     * Same rule as getSelectedFilter; its result is passed to the charging points adapter.
     */
    private String getSelectedChildFilter(){
        if (!PrefsUtils.getStringPref(getContext(), KEY_FUEL_TYPE).isEmpty() && !PrefsUtils.getStringPref(getContext(), KEY_FUEL_TYPE).equals(VALUE_NO_SELECTION))
            return PrefsUtils.getStringPref(getContext(), KEY_FUEL_TYPE);

        return null;
    }

    /**
     * Shows the clicked station in the bottom sheet and loads its roaming connectors.
     */
    private boolean onClusterItemClicked(Handler handler, StationMarker item) {
        // The tapped station is put in the sheet adapter at once as a one-item list, while
        // StationApi loads its details. The progress shown here is hidden by showStations and by
        // the error branch of onChargingPointsLoaded.
        GasStation station = item.getStation();
        ArrayList<GasStation> stations = new ArrayList<>();
        stations.add(station);
        stationApi.loadStationDetails(stations);
        ((RefuelHost) getActivity()).showProgress();
        // connectorsAdapter is created in onStationsChanged, so a marker can only be tapped after
        // a non-empty list has arrived for this view.
        connectorsAdapter.setItems(stations, true);
        mBottomSheetBehavior.setHideable(false);
        // The list is emptied so that onChargingPointsLoaded accepts the new station's results.
        if (allPrivateConnectors != null && !allPrivateConnectors.isEmpty())
            allPrivateConnectors.clear();
        if (chargingApi == null)
            chargingApi = new ChargingApi(this, mContext);
        // A reply still pending for an earlier station is dropped, so it cannot fill the list.
        chargingApi.cancelChargingPoints();
        // Charging points are requested only when the protocol is "OICP" or "OCHP"; for other
        // protocols the list stays empty. getProtocol must not return null here.
        if (station.getProtocol().equals("OICP") || station.getProtocol().equals("OCHP"))
            chargingApi.getChargingPoints(station.getGuid());
        // The sheet is expanded after 500 ms only if it is not already expanded.
        if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
            handler.postDelayed(new ExpandSheetRunnable(this), 500);
        // Returning false leaves the click unconsumed, so the map's default marker handling still
        // runs.
        return false;
    }

    /**
     * Zooms the camera to the bounds of the clicked cluster.
     */
    private boolean onClusterClicked(Cluster<StationMarker> cluster) {
        // The bounds cover every item in the cluster, and the camera fits them with 100 px of
        // padding.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (StationMarker clusterItem : cluster.getItems()) {
            builder.include(clusterItem.getPosition());
        }
        LatLngBounds bounds = builder.build();
        try {
            // newLatLngBounds without a size throws if the map has no layout yet; the exception is
            // only printed.
            mapController.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true consumes the click, so the camera animation above is the only reaction.
        return true;
    }

    /**
     * Initializes the cluster manager
     */
    private void initializeClusterManager() {
        // Set up settings for the cluster manager
        clusterManager = new ClusterManager<>(mContext, mapController);

        // Create cluster manager renderer
        MarkerRenderer clusterRenderer = new MarkerRenderer(mContext,mapController,clusterManager);

        // Set the custom cluster renderer
        clusterManager.setRenderer(clusterRenderer);
        // Each idle records the zoom level for shouldRenderAsCluster and re-clusters, so zooming
        // past 15 splits clusters or merges them again.
        mapController.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mapZoom = mapController.getCameraPosition().zoom;
                clusterManager.cluster();
            }
        });
        // The cluster manager receives marker clicks and routes them to the item and cluster
        // listeners set in onCreateView.
        mapController.setOnMarkerClickListener(clusterManager);
    }


    /**
     * Updates the map labels, clusters.
     * Method is used when new data is loaded
     */
    private void updateMapItems(ArrayList<GasStation> listLocations) {
        if (mapController != null) {

            // clear() removes every marker from the map, and clearItems() empties the cluster
            // manager's model, so nothing from the previous list is left.
            this.mapController.clear();
            clusterManager.clearItems();

            if (listLocations != null && !listLocations.isEmpty()) {
                // Keep a builder of the location coordinates
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Add the locations to the cluster manager and the bounds
                for (GasStation loc : listLocations) {
                    // Named entries neither get a marker nor widen the camera bounds.
                    if (!loc.isNamed()) {// Check if the location is a route and only focus on the locations
                        StationMarker clusterLocation = new StationMarker(loc);
                        clusterManager.addItem(clusterLocation);
                        builder.include(clusterLocation.getPosition());
                    }
                }
                // Re-clustering right after adding the items draws the markers without waiting for
                // a camera idle.
                clusterManager.cluster();
                // Prepare the LatLngBounds
                // (the region we want to show in the map)
                LatLngBounds bounds = builder.build();

                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;

                // Add a padding of 20% from the width to make it a bit more zoomed out
                int padding = (int) (width * 0.2);

                // The screen size is passed instead of the map view's size, so this form works
                // even before the map has a layout.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                mapController.animateCamera(cu);
            }

        }

    }

    /**
     * Handles each filtered-list update. A non-empty list updates the selected location, the
     * product panel, the markers and the sheet adapter, then expands the sheet after 700 ms for a
     * single result or collapses it otherwise. An empty or null list clears the markers and hides
     * the sheet.
     */
    private void onStationsChanged(ArrayList<GasStation> listLocations){
        if (listLocations != null && !listLocations.isEmpty()) {
            // Tells the view model that results have arrived for a non-empty list.
            stationsViewModel.setReady(Boolean.TRUE);
            updateSelectedLocation(listLocations);
            showStationConnectors(listLocations);
            updateMapItems(listLocations);
            if (connectorsAdapter == null) {
                // locationDataRv must be present, because the new adapter is attached to it
                // without a check.
                connectorsAdapter = new ItemListAdapter(getContext(), this);
                locationDataRv.setAdapter(connectorsAdapter);
            }
            connectorsAdapter.setItems(listLocations, true);
            if (connectorsAdapter.hasSelection())
                mBottomSheetBehavior.setPeekHeight(370);
            mBottomSheetBehavior.setHideable(false);
            if (connectorsAdapter.hasSingleResult())
                new Handler().postDelayed(() -> mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 700);
            else
                new Handler().postDelayed(() -> mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED), 700);
        } else {
            updateMapItems(null);
            // The sheet must be hideable before setState(STATE_HIDDEN) will take effect.
            mBottomSheetBehavior.setHideable(true);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Renders a station as a bubble marker bitmap.
     */
    private Bitmap createMarkerBitmap(GasStation station) {
        // Inflates map_marker into a new ConstraintLayout, fills it from the station, measures it
        // at its natural size and draws it into an ARGB_8888 bitmap.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ConstraintLayout layout = new ConstraintLayout(getContext());
        View view = inflater.inflate(R.layout.map_marker, layout);
        BubbleLayout bubble = view.findViewById(R.id.marker_bubble);
        TextView nameView = view.findViewById(R.id.marker_name);
        if (nameView != null) {
            nameView.setText(station.getName());
        }
        // Products from all pumps are gathered into a set; pumps whose products are null are
        // skipped. Duplicates merge only as far as FuelProduct's equals and hashCode allow.
        Set<FuelProduct> connectors = new HashSet<>();
        for (FuelPump chargePoint : station.getPumps()) {
            if (chargePoint.getProducts() != null) {
                connectors.addAll(chargePoint.getProducts());
            }
        }
        View chargingLayout = view.findViewById(R.id.marker_charging_layout);
        // The switch on the type string needs getType to be non-null. Only "ChargingStation" keeps
        // the charging layout visible. "MixtStation" uses the charging colour but hides the
        // layout, and unknown types get the grey cluster colour.
        switch (station.getType()) {
            case "ChargingStation":
                bubble.setBubbleColor(getResources().getColor(R.color.charging_station));
                break;
            case "Wash":
            case "WashMixt":
                bubble.setBubbleColor(getResources().getColor(R.color.wash_station));
                chargingLayout.setVisibility(View.GONE);
                break;
            case "MixtStation":
                bubble.setBubbleColor(getResources().getColor(R.color.charging_station));
                chargingLayout.setVisibility(View.GONE);
                break;
            default:
                chargingLayout.setVisibility(View.GONE);
                bubble.setBubbleColor(getResources().getColor(R.color.bg_grey_google_map_cluster));
                break;
        }
        if (!connectors.isEmpty()) {
            View fuelLayout = view.findViewById(R.id.marker_fuel_layout);
            if (fuelLayout != null) {
                fuelLayout.setVisibility(View.VISIBLE);
            }
            TextView fuelView = view.findViewById(R.id.marker_fuel_type);
            if (fuelView != null) {
                // Prefer the fuel type selected in the filters, then diesel, then the first one
                String selectedFuel = PrefsUtils.getStringPref(getContext(), KEY_FUEL_TYPE);
                // A match means the stored value equals a product's code, and the product's
                // additional text is then shown. "first" below is first in the HashSet's iteration
                // order, not in pump order.
                boolean shown = false;
                if (!selectedFuel.isEmpty()) {
                    for (FuelProduct connector : connectors) {
                        if (selectedFuel.equals(connector.getProductCode())) {
                            fuelView.setText(connector.getAdditionalProductText());
                            shown = true;
                            break;
                        }
                    }
                }
                if (!shown) {
                    FuelProduct first = null;
                    boolean dieselFound = false;
                    for (FuelProduct connector : connectors) {
                        if (first == null) {
                            first = connector;
                        }
                        // The display text is lowercased before comparing, so "Diesel" and
                        // "DIESEL" both match. Each product needs non-null additional text.
                        if ("diesel".equals(connector.getAdditionalProductText().toLowerCase())) {
                            fuelView.setText(connector.getAdditionalProductText());
                            dieselFound = true;
                            break;
                        }
                    }
                    // If no product is diesel, the first product in iteration order is shown.
                    if (first != null && !dieselFound) {
                        fuelView.setText(first.getAdditionalProductText());
                    }
                }
            }
            ImageView fuelIcon = view.findViewById(R.id.marker_fuel_icon);
        }
        if (station.isFavorite()) {
            ImageView badge = view.findViewById(R.id.marker_badge);
            if (badge != null) {
                badge.setVisibility(View.VISIBLE);
            }
        }
        loadStationImage(station, view);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED in both directions lets the layout take its wrap-content size. layout() must
        // run before draw() so that the children have positions.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void loadStationImage(GasStation station, View markerView) {
        // A logo is fetched only when getMandatorLogo is neither null nor empty; otherwise
        // marker_image keeps the state set in its layout file.
        if (station.getMandatorLogo() != null && !station.getMandatorLogo().equals("")) {
            ImageView imageView = markerView.findViewById(R.id.marker_image);
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // If loading fails, the image view is hidden rather than left empty.
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.invalidate();
                    markerView.invalidate();
                }
            };
            // Keep a strong reference to the target while the image loads
            imageView.setTag(target);
            // noFade sets the bitmap directly instead of cross-fading it in.
            Picasso.get().load(station.getMandatorLogo()).noFade().into(target);
        }
    }

    /**
     * Opens the selected location as a geo: URI in a maps app.
     */
    private void onOpenInMapsClicked(View v){
        // For example, latitude 10.5 and longitude 20.25 give "geo:10.5,20.25?q=10.5,20.25 (10.5
        // 20.25)". The query pins the point and shows the text in brackets as its label.
        if (selectedLocation != null) {
            String label = "", uriStr = "";

            try{
                // Open the location in a maps app
                label = selectedLocation.latitude + " " + selectedLocation.longitude;
                uriStr = "geo:"+selectedLocation.latitude+","+selectedLocation.longitude+"?q="+selectedLocation.latitude+","+selectedLocation.longitude+" ("+label+")";
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uriStr));
                // The first attempt adds FLAG_ACTIVITY_NEW_TASK. If no activity is found, the
                // catch below tries again without the flag, then falls back to a toast.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    // Retry without the new task flag
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uriStr));

                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // No app can handle the location. Just display a toast
                    Toast.makeText(getContext(), "This feature requires the Maps app", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    private void selectLocationMarker(boolean selected, GasStation station) {}

    /**
     * Fills the charging points panel (generalConnectors) from the list, and records its size for
     * the expanded height. An empty list hides the panel. Otherwise it shows collapsed at 48 dp,
     * with its arrow visible for one or more entries.
     */
    private void showPrivateConnectors(ArrayList<ChargingPoint> list) {
        if (generalConnectors != null) {
            generalConnectors.setVisibility(View.VISIBLE);
            generalChildrenConnectors = list.size();
            if (list.isEmpty()) {
                generalConnectors.setVisibility(View.GONE);
            }
            if (parentConnectorsAdapter == null) {
                parentConnectorsAdapter = new ChargerListAdapter(getContext());
            }
            // The adapter is created once and reattached on each call; its stations and filter are
            // then replaced.
            generalConnectorsRv.setAdapter(parentConnectorsAdapter);
            parentConnectorsAdapter.setStations(list);
            parentConnectorsAdapter.showOnly(getSelectedChildFilter());
            isOpenGeneralConnectors = false;
            arrowGeneralConnectors.setVisibility(list.size() >= 1 ? View.VISIBLE : View.GONE);
            arrowGeneralConnectors.setRotation(0);
            ViewHeightAnimator.animateHeight(generalConnectors, ViewUtils.dpToPx(getContext(), 48));
        } else {
            generalChildrenConnectors = 0;
        }
    }

    /**
     * If any charging points state is left over, the charging points panel is hidden first. The
     * product panel is then filled only for one station, or for a named entry followed by one
     * station. In every other case the panel is hidden and its row count is reset to 0.
     */
    private void showStationConnectors(ArrayList<GasStation> list) {
        if (isOpenGeneralConnectors || generalChildrenConnectors != 0 || !allPrivateConnectors.isEmpty()) {
            generalConnectors.setVisibility(View.GONE);
        }
        if (privateConnectors != null) {
            // A single station, or a route followed by its station
            if (list.size() == 1 || list.size() == 2 && list.get(0).isNamed()) {
                privateConnectors.setVisibility(View.VISIBLE);
                // The last element is the station in both accepted shapes: index 0 for a single
                // item and index 1 after a named entry.
                GasStation station = selectedStation = list.get(list.size() - 1);
                Set<FuelProduct> connectors = new HashSet<>();
                for (FuelPump chargePoint : station.getPumps()) {
                    if (chargePoint.getProducts() != null) {
                        connectors.addAll(chargePoint.getProducts());
                    }
                }
                // The number of distinct products sets the expanded height. The arrow appears only
                // when there is more than one product, since a single product already fits in 48
                // dp.
                privateChildrenConnectors = connectors.size();
                if (connectors.isEmpty()) {
                    privateConnectors.setVisibility(View.GONE);
                }
                if (stationConnectorsAdapter == null) {
                    stationConnectorsAdapter = new FuelTypeAdapter();
                }
                connectorsRv.setAdapter(stationConnectorsAdapter);
                stationConnectorsAdapter.setOptions(connectors);
                isOpenPrivateConnectors = false;
                arrowPrivateConnectors.setVisibility(connectors.size() > 1 ? View.VISIBLE : View.GONE);
                arrowPrivateConnectors.setRotation(0);
                // Every refill starts the panel collapsed at 48 dp, whatever its state before.
                ViewHeightAnimator.animateHeight(privateConnectors, ViewUtils.dpToPx(getContext(), 48));
                return;
            }
            privateConnectors.setVisibility(View.GONE);
        }
        privateChildrenConnectors = 0;
    }

    private void updateSelectedLocation(ArrayList<GasStation> list) {
        // Uses the same shape test as showStationConnectors. For example, a list of three, or two
        // where the first is not named, clears the selection and shows the station list. Otherwise
        // the last element's coordinates become selectedLocation.
        if (list.size() != 1 && (list.size() != 2 || !list.get(0).isNamed())) {
            selectedLocation = null;
            openInMapsButton.setVisibility(View.GONE);
            selectLocationMarker(false, null);
            locationDataRv.setVisibility(View.VISIBLE);
        } else {
            GasStation station = list.get(list.size() - 1);
            selectedLocation = new LatLng(station.getGpsLat(), station.getGpsLong());
            openInMapsButton.setVisibility(View.VISIBLE);
            selectLocationMarker(true, station);
        }
    }

    @Override
    public void showMixedStations(ArrayList<GasStation> list) {}

    @Override
    public void showProductStations(ArrayList<GasStation> list) {}

    @Override
    public void onItemClick(GasStation station) {
        // Clicks in the sheet are handed to the list tab's fragment; if that fragment was not
        // found, they are dropped.
        ItemListAdapter.ItemListListener listener = listFragment;
        if (listener != null) {
            listener.onItemClick(station);
        }
    }

    @Override
    public void onChargingPointsError(String message) {}

    @Override
    public void showError(String message) {}

    public void onCloseRequested() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == FILTERS_REQUEST_CODE) {
            //A szurok allapota valtozhatott a szurok oldalan:
            if (resultCode == 0 && data != null) {
                //A szurok kozti valtoztatas lehetsegei:
                final String FILTERS_CLOSE_TAG = "close";
                final String FILTERS_CHANGED_TAG = "filters_changed";
                final String SESSION_EXPIRED = "session_expired";
                String status = data.getStringExtra("filter_status");
                if (status != null) {
                    switch (status) {
                        //A szurokben a sessions lejart
                        case SESSION_EXPIRED:
                            ((FragmentNavigator) mContext).showLogin();
                            return;
                        case FILTERS_CHANGED_TAG:
                            isFilterChanged = true;
                        // The changed case has no break, so it falls through and sets both flags.
                        case FILTERS_CLOSE_TAG:
                            isFilterActivityClosed = true;
                            return;

                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSearchError(String message) {}

    @Override
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> list) {
        if (mContext != null && isFragmentActive()) {
            if (list != null) {
                if (allPrivateConnectors != null && allPrivateConnectors.isEmpty()) {
                    allPrivateConnectors.addAll(list);
                    if (!allPrivateConnectors.isEmpty()) {
                        showPrivateConnectors(allPrivateConnectors);
                    }
                }
            } else {
                Context context = mContext;
                locationUnavailableDialog = DialogFactory.createDialogWithTwoButtons(context, context.getResources().getString(R.string.private_connectors_error_title),
                        mContext.getResources().getString(R.string.private_connectors_error_message),
                        mContext.getResources().getString(R.string.ok),
                        v -> locationUnavailableDialog.dismiss(), null, null);
                locationUnavailableDialog.show();
                dialogsList.add(locationUnavailableDialog);
                if (mContext != null) {
                    ((RefuelHost) mContext).hideProgress();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded after the superclass call so the MapView is released with the fragment.
        mapView.onDestroy();
    }

    @Override
    public void showStations(ArrayList<GasStation> list) {
        ((RefuelHost) getActivity()).hideProgress();
        Handler handler = new Handler();
        connectorsAdapter.setItems(list, true);
        updateSelectedLocation(list);
        showStationConnectors(list);
        // The tapped station's charging points may have come before its details: they stay shown.
        if (!allPrivateConnectors.isEmpty())
            showPrivateConnectors(allPrivateConnectors);
        mBottomSheetBehavior.setHideable(false);
        if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
            handler.postDelayed(
                    () -> mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are dropped with the view. The next onStationsChanged creates a
        // new adapter.
        connectorsAdapter = null;
        locationDataRv = null;
    }

    public boolean isFragmentActive() {
        // True while the fragment is attached to an activity; isReady and canUpdateUi also answer
        // with this.
        return isAdded();
    }

    public void onFilterError(String message) {}

    public void onFavoritesError(String message) {}

    public void onRequestFailed(String message) {}

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    public void onLoadingChanged(boolean loading) {}

    @Override
    public void showPpoi(GasStation station, String first, String second) {}

    public void onRequestFinished() {}

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onProductStations(ArrayList<GasStation> list, String filter) {}

    public void onSessionError(String message) {}

    public void onRefresh() {}

    public void onActionResult(boolean success, String message) {}

    public void onLoadFailed(String message) {}

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        String message;
        switch (renderer) {
            case LATEST:
                message = "The latest version of the renderer is used.";
                break;
            case LEGACY:
                message = "The legacy version of the renderer is used.";
                break;
            default:
                return;
        }
        Log.d(TAG, message);
    }

    public void onUpdateFailed(String message) {}

    @Override
    public boolean isReady() {
        return isFragmentActive();
    }

    @Override
    public boolean canUpdateUi() {
        return isFragmentActive();
    }

    @Override
    public void onFilterResult(boolean emptyList, String searchText) {}

    @Override
    public void showPinResult(boolean valid) {}

    @Override
    public void onAuthorizeStartSuccess(String transactionGuid) {}

    @Override
    public void onAuthorizeStartError(String error) {}

    @Override
    public void onAuthorizeStopSuccess() {}

    @Override
    public void onAuthorizeStopError(String error) {}

    @Override
    public void onControlStartSuccess() {}

    @Override
    public void onControlStartError(String error) {}

    @Override
    public void onControlStopSuccess() {}

    @Override
    public void onControlStopError(String error) {}

    @Override
    public void onSelectEvseSuccess(String directId) {}

    @Override
    public void onSelectEvseError(String error) {}

    /**
     * Renders stations as custom bubble markers.
     * Clusters are only drawn below zoom level 15.
     */
    private class MarkerRenderer extends DefaultClusterRenderer<StationMarker> {
        MarkerRenderer(Context context, GoogleMap map, ClusterManager<StationMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Every cluster bucket, whatever its size, gets the same grey background.
         */
        @Override
        public int getColor(int bucket) {
            return getResources().getColor(R.color.bg_grey_google_map_cluster);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<StationMarker> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<StationMarker> cluster) {
            // For example, 5 stations at zoom 14.5 are drawn as one cluster, while at 15 or more
            // each is drawn separately. A group of one is never drawn as a cluster.
            return (cluster.getSize() > 1 && mapZoom < 15.0);
        }


        @Override
        protected void onBeforeClusterItemRendered(StationMarker item, MarkerOptions markerOptions) {
            Bitmap markerIcon;
            // The icon is rebuilt from the station on each render, so it reflects the fuel
            // preference stored at that moment.
            markerIcon = createMarkerBitmap(item.getStation());

            // The drawn bitmap is passed through ViewUtils.scaleBitmap with 280 before it becomes
            // the marker icon.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ViewUtils.scaleBitmap(markerIcon, 280)));
        }
    }

}
