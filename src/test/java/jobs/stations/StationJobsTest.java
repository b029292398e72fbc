/*
 * Drives the app's station screens end to end under Robolectric against the in-process backend
 * rule. Each test signs in through the login screen, builds the main activity from the intent the
 * login starts, fakes a GPS fix, and then works the station list, map, filter screen, news screen
 * or station screen through their views. The private helpers share the location manager, the main
 * activity's controller and the activity itself, so signIn must run before any helper that reads
 * main. Almost every step ends in Backend.await, which idles the main looper until a condition on
 * the screen holds or fifteen seconds pass.
 */
package jobs.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvoto.mobile_terminal.R;
import com.zenvoto.mobile_terminal.activities.FilterActivity;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.adapter.ItemListAdapter;
import app.model.FuelProduct;
import app.model.GasStation;
import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

/** The station jobs J14-J18, run from the launcher against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class StationJobsTest {
    /**
     * One backend per test: the rule starts it before gpsOn runs and stops it after the test, so
     * server state such as favourites and subscribed devices starts fresh each time.
     */
    @Rule
    public final Backend backend = new Backend();

    /**
     * Set by gpsOn; stand waits on the GPS requests recorded here and pushes its fix through it.
     */
    private LocationManager locations;
    /**
     * Built by signIn; filters pauses and stops it while the filter screen is up and restarts it
     * afterwards, as happens to a screen that another one covers.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity from controller, read by every list, map, dialog and permission helper.
     */
    private MainActivity main;

    @Before
    public void gpsOn() {
        // Taken from the rule's application, which is new for each test, so the provider has to be
        // enabled again every time.
        locations = (LocationManager) backend.app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider on the shadow so the app can register for GPS updates that
        // stand later feeds.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // J14: location -> the station here, favourites first, search, station PIN check, push opt-in.
    @Test
    public void stationListFindsTheStationHereListsFavouritesFirstSearchesAndChecksTheStationPin() {
        // No permission is granted beforehand, so the station list itself prompts for location and
        // then for notifications, and allow answers them in that order.
        signIn("anna", "Anna-2024");
        // The list asks for the location, then for notifications; the user allows both.
        allow(Manifest.permission.ACCESS_FINE_LOCATION);
        // The prompt's first answer (not yet allowed) unsubscribes the device; the user answers after it.
        Backend.await(() -> main.getSharedPreferences(main.getPackageName(), 0).contains("device_notifications_enabled"));
        allow(Manifest.permission.POST_NOTIFICATIONS);
        Backend.await(() -> backend.server.subscribedDevices("anna").size() == 1);

        // The coordinates of the first station in the list, so the app offers it as the station
        // here; the negative button declines and stays on the list.
        stand(52.5219, 13.4131);
        Screens.dialog("You are at North Fuel Alexanderplatz").findViewById(ViewIds.btn_negative).performClick();
        // More than three rows means the list has filled past the favourites header, the station
        // here and the stations header asserted next.
        Backend.await(() -> rows().size() > 3);
        assertEquals(List.of("Favorites", "North Fuel Alexanderplatz", "Stations"), rows().subList(0, 3));

        // A part of a name leaves only the matching station with no headers; clearing the query
        // restores the full list for the taps that follow.
        SearchView search = Screens.view(main, ViewIds.search_view);
        search.setQuery("Kreuz", false);
        Backend.await(() -> rows().equals(List.of("North Fuel Plus Kreuzberg")));
        search.setQuery("", false);

        tap("North Fuel Alexanderplatz");
        // A wrong PIN brings up the failure dialog, closed with its positive button; after a
        // second tap the right PIN leads to the pump selection fragment.
        enterStationPin("0000");
        Screens.dialog(main.getString(StringIds.pin_check_failed)).findViewById(ViewIds.btn_positive).performClick();
        tap("North Fuel Alexanderplatz");
        enterStationPin("4711");
        Screens.fragment(main, "SELECT_PUMP_FRAGMENT");
    }

    // J14: the mistake (no station nearby) and the PPOI check of a car e-wallet user.
    @Test
    public void noStationNearbyShowsItsDialogAndAWalletUserGetsPumpsOnlyAtAStationWithAPpoi() {
        // Location is granted before sign-in, so no location prompt appears and this test needs no
        // allow step.
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("dora", "Dora-2024");
        // A position away from every station, which makes the app show its no-stations dialog
        // instead of offering a station.
        stand(52.6, 13.2);
        Screens.dialog(main.getString(StringIds.no_stations_nearby_message)).findViewById(ViewIds.btn_positive).performClick();

        // This station does not pass the wallet user's PPOI check, so the pump-unavailable dialog
        // appears and is dismissed.
        tap("North Fuel Plus Kreuzberg");
        Screens.dialog(main.getString(StringIds.pump_unavailable_message)).findViewById(ViewIds.btn_negative).performClick();
        tap("North Fuel Alexanderplatz");
        enterStationPin("4711");
        // The chosen station travels in the fragment's arguments under selected_station; its PPOI
        // id shows the check found one for this station.
        GasStation chosen = (GasStation) Screens.fragment(main, "SELECT_PUMP_FRAGMENT").getArguments().getSerializable("selected_station");
        assertEquals("ppoi-1001", chosen.getCeWpPoiId());
    }

    // J14: a car e-wallet user who confirms the station here goes by that station's car wallet, straight to the PPOI check.
    @Test
    public void aWalletUserConfirmingTheStationHereGetsItsPumpsThroughThePpoiCheck() {
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("dora", "Dora-2024");
        stand(52.5219, 13.4131);
        // The positive button confirms the station here and leads straight to pump selection
        // without a PIN dialog; the station passed on carries its car wallet's provider id.
        Screens.dialog("You are at North Fuel Alexanderplatz").findViewById(ViewIds.btn_positive).performClick();
        GasStation chosen = (GasStation) Screens.fragment(main, "SELECT_PUMP_FRAGMENT").getArguments().getSerializable("selected_station");
        assertEquals("prov-7", chosen.getCeWProviderId());
    }

    // J15: clustered markers, the details sheet with products or charging points, the route.
    @Test
    public void mapShowsTheStationsAsClusteredMarkersAndASheetWithChargingPointsAndTheRoute() {
        listAtAlexanderplatz();
        showMapTab();
        // Flips the first switch of the filter screen before the map is read; the charging station
        // tapped below is then among the markers.
        filters(filter -> filter.findViewById(ViewIds.switch_first).performClick());
        // Waits until the list's adapter holds the charging station, so the station data has
        // loaded before the map is read.
        position("City Charge Potsdamer Platz");
        GoogleMap map = map();
        LatLng charging = new LatLng(52.5096, 13.3760);
        // At this zoom the nearest marker is a cluster, and clicking it zooms the camera in, which
        // the greater zoom level proves.
        float zoom = map.getCameraPosition().zoom;
        map.performMarkerClick(markerNear(map, charging)); // the cluster around it
        assertTrue(map.getCameraPosition().zoom > zoom);
        // tapStation drills through clusters to the station's own marker; the sheet then lists the
        // station and a CCS connector.
        tapStation(map, charging);
        Backend.await(() -> texts(R.id.clusterLocations_recyclerView).contains("City Charge Potsdamer Platz")
                && texts(R.id.general_connectors_recyclerView).contains("CCS"));
        // Idling a second lets the bottom sheet finish its animation before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet_map)).getState());
        Screens.click(main, R.id.map_fragment_arrow_general_icon); // shows every charging point
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the arrow both charging points are bound as children of the recycler view.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.general_connectors_recyclerView)).getChildCount());
        Screens.click(main, R.id.btnAddLocationToGoogleCalendar);
        // The route button starts a geo: intent with the station's coordinates; 13.3760 appears as
        // 13.376 because the double turns into text without trailing zeros.
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("geo:52.5096,13.376?"));

        // A fuel station's tap replaces the sheet: its products such as Diesel fill the connectors
        // list and the charging points layout is hidden.
        tapStation(map, new LatLng(52.4910, 13.3950));
        Backend.await(() -> texts(R.id.connectors_recyclerView).contains("Diesel"));
        assertTrue(texts(R.id.bottom_sheet_map).contains("North Fuel Plus Kreuzberg"));
        assertFalse(main.findViewById(R.id.map_fragment_general_connectors_layout).isShown());
    }

    // J15: the charging points of a station tapped before are not shown for the station tapped next.
    @Test
    public void aStationTappedWhileTheLastOnesChargingPointsLoadShowsNoneOfThem() throws Exception {
        listAtAlexanderplatz();
        showMapTab();
        filters(filter -> filter.findViewById(ViewIds.switch_first).performClick());
        GoogleMap map = map();
        LatLng charging = new LatLng(52.5096, 13.3760);
        LatLng kreuzberg = new LatLng(52.4910, 13.3950);
        // Drilling down to each station first leaves both as single markers, which the position
        // check confirms for the charging one.
        tapStation(map, charging);
        tapStation(map, kreuzberg);
        assertEquals(charging, markerNear(map, charging).getPosition());
        // The test thread then sleeps without idling the main looper, so nothing the first tap's
        // answer posts there runs before the second tap.
        map.performMarkerClick(markerNear(map, charging));
        Thread.sleep(3000); // its charging points arrive as the user taps the next station
        map.performMarkerClick(markerNear(map, kreuzberg));
        Backend.await(() -> texts(R.id.connectors_recyclerView).contains("Diesel"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The sheet must show only the second station, with the charging points layout hidden
        // although the first station's answer arrived after the second tap.
        assertTrue(texts(R.id.bottom_sheet_map).contains("North Fuel Plus Kreuzberg"));
        assertFalse(main.findViewById(R.id.map_fragment_general_connectors_layout).isShown());
    }

    // J16: a product, then a radius, each reloading the list and the map.
    @Test
    public void filtersByProductOrRadiusReloadTheListAndTheMap() {
        listAtAlexanderplatz();
        showMapTab();
        // The hydrogen product narrows the list to two stations without headers, and the map shows
        // one marker for each.
        filters(filter -> choose(filter, "Hydrogen 700 bar"));
        Backend.await(() -> rows().equals(List.of("H2 Point Moabit", "North Fuel Plus Kreuzberg")));
        assertEquals(2, map().getMarkers().size());

        // The no-selection label clears the product, and a seek bar progress of 3 sets the radius;
        // the list then has its headers again with one station under Stations.
        filters(filter -> {
            choose(filter, filter.getString(StringIds.no_selection_label));
            ((SeekBar) filter.findViewById(ViewIds.seek_bar)).setProgress(3);
        });
        Backend.await(() -> rows().equals(List.of("Favorites", "North Fuel Alexanderplatz", "Stations", "North Fuel Shop Mitte")));
    }

    // J17: the news hint opens the news (the drawer hides its menu item), pages, refresh, detail.
    @Test
    public void newsOpenFromTheHintWithPagesRefreshAndADetailPage() {
        listAtAlexanderplatz();
        // The text view holding the hint may have no listener itself, so the walk climbs through
        // its parents to the first view that has one.
        View hint = textView(main.getWindow().getDecorView(), main.getString(StringIds.news_available));
        while (!hint.hasOnClickListeners()) {
            hint = (View) hint.getParent();
        }
        hint.performClick();
        // Robolectric records started activities without launching them, so the news screen is
        // built from the intent the hint started.
        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView list = news.get().findViewById(ViewIds.recycler_view);
        // The first page fills the screen's list, which asks for the next page on its own.
        Backend.await(() -> list.getAdapter().getItemCount() == 11);
        // Reads the second text among the bound rows once the count has reached eleven.
        assertEquals("New hydrogen pump in Moabit", texts(list).get(1));
        // Scrolling to the last loaded item binds the end of the list, which fetches a further
        // page holding the update item.
        list.scrollToPosition(10);
        Backend.await(() -> texts(list).contains("App update available"));

        // A refresh empties the adapter at once and reloads, so the count drops to zero before
        // climbing back to eleven.
        pullToRefresh(news.get().findViewById(ViewIds.refresh_layout));
        assertEquals(0, list.getAdapter().getItemCount());
        Backend.await(() -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(0);
        Backend.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The first item opens a detail page whose web view is loaded through loadDataWithBaseURL,
        // and the toolbar takes the item's title.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Backend.await(() -> news.get().findViewById(ViewIds.web_view) != null);
        WebView page = news.get().findViewById(ViewIds.web_view);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("now serves 700 bar hydrogen"));
        assertEquals("New hydrogen pump in Moabit", ((TextView) news.get().findViewById(ViewIds.toolbar_title)).getText().toString());
    }

    // J18: the favourite button of the station screen.
    @Test
    public void favouriteToggleOnTheStationScreen() {
        listAtAlexanderplatz();
        tap("North Fuel Plus Kreuzberg");
        Screens.fragment(main, "SELECT_PUMP_FRAGMENT");
        ImageButton favourite = Screens.view(main, R.id.favorite_button);
        favourite.performClick();
        // The wait on isClickable expects the button to be blocked while the change is sent and
        // clickable again once the server has answered.
        Backend.await(() -> favourite.isClickable());
        // The server's favourites now hold the one the user already had followed by the new one,
        // in that order.
        assertEquals(List.of("st-outdoor", "st-mixt"), backend.server.favorites("anna"));
        // The icon is checked by the drawable resource it was created from, since drawables
        // themselves cannot be compared.
        assertEquals(R.drawable.ic_favorite_on, shadowOf(favourite.getDrawable()).getCreatedFromResId());

        // Back returns to the list, where the new favourite shows under the favourites header
        // right after the first station.
        main.getOnBackPressedDispatcher().onBackPressed();
        Backend.await(() -> rows().size() >= 3 && rows().subList(0, 3).equals(List.of("Favorites", "North Fuel Alexanderplatz", "North Fuel Plus Kreuzberg")));
    }

    /** A pull on the list: the layout tells its listener, as it does when the user lets go. */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /**
     * Depth-first search in child order for the first text view whose text equals the given text;
     * returns null when nothing matches.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // The loop condition also guards the cast, so a view that is not a group ends the search
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the product in the filters' fuel type list. */
    private static void choose(Activity filter, String product) {
        // Every item is compared, so with duplicate texts the last match is selected; a product
        // not in the list leaves the selection unchanged.
        Spinner products = filter.findViewById(ViewIds.spinner);
        for (int i = 0; i < products.getCount(); i++) {
            if (((FuelProduct) products.getItemAtPosition(i)).getAdditionalProductText().equals(product)) {
                products.setSelection(i);
            }
        }
    }

    /** Taps the clusters around the station until its own marker shows, then taps that. */
    private static void tapStation(GoogleMap map, LatLng station) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map settles as the user looks
        // At most five cluster taps, each zooming closer; the loop stops once the nearest marker
        // sits exactly on the station, and the final click taps whatever marker is nearest then.
        for (int i = 0; i < 5 && !markerNear(map, station).getPosition().equals(station); i++) {
            map.performMarkerClick(markerNear(map, station));
        }
        map.performMarkerClick(markerNear(map, station));
        // A condition that is already true makes await idle the main looper once, running what the
        // click posted.
        Backend.await(() -> true);
    }

    /**
     * Linear scan for the marker closest to the place; an empty map gives null, and of equally
     * near markers the first one found is kept, since a tie does not replace it.
     */
    private static Marker markerNear(GoogleMap map, LatLng place) {
        Marker nearest = null;
        for (Marker marker : map.getMarkers()) {
            if (nearest == null || distance(marker.getPosition(), place) < distance(nearest.getPosition(), place)) {
                nearest = marker;
            }
        }
        return nearest;
    }

    /**
     * Euclidean distance in degrees, enough for ranking nearby markers but not a distance in
     * metres.
     */
    private static double distance(LatLng a, LatLng b) {
        return Math.hypot(a.latitude - b.latitude, a.longitude - b.longitude);
    }

    /** The texts shown inside the view. */
    private List<String> texts(int id) {
        return texts(Screens.view(main, id));
    }

    /**
     * Collects the texts in layout order; text views that are not shown are left out, so a hidden
     * layout contributes nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Setup shared by most tests: location granted up front, signed in, standing at the first
     * station, declining it, and waiting until the list is filled past its headers.
     */
    private void listAtAlexanderplatz() {
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("anna", "Anna-2024");
        stand(52.5219, 13.4131);
        Screens.dialog("You are at North Fuel Alexanderplatz").findViewById(ViewIds.btn_negative).performClick();
        Backend.await(() -> rows().size() > 3);
    }

    private void showMapTab() {
        TabLayout tabs = Screens.view(main, ViewIds.stations_tabs);
        // Tab 0 is the map tab that the map helpers read from; the await idles once so the switch
        // is carried out.
        tabs.getTabAt(0).view.performClick();
        Backend.await(() -> true);
    }

    private GoogleMap map() {
        // getMapAsync answers through a callback, so the map is caught in a one-element array
        // while the looper is idled until it arrives.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) Screens.view(main, R.id.map_fragment)).getMapAsync(ready -> map[0] = ready);
        Backend.await(() -> map[0] != null);
        return map[0];
    }

    /** Opens the filters from the map tab, lets the user set them, applies them and comes back. */
    private void filters(Consumer<Activity> choose) {
        Screens.click(main, R.id.map_fragment_iv_filters);
        // The request is only peeked here, so it stays queued for the filter screen to be built
        // from, while this copy is kept to match the result against.
        Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        controller.pause().stop();
        ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // The progress bar hides once the filter screen has loaded its options, and only then can
        // choose set them.
        Backend.await(() -> !filter.get().findViewById(ViewIds.progress_bar).isShown());
        choose.accept(filter.get());
        // This button applies the choice and must finish the screen with a result.
        filter.get().findViewById(ViewIds.text_five).performClick();
        assertTrue(filter.get().isFinishing());
        // The result goes back to the main activity against the original request, so its result
        // handling runs with the code and data the filter screen set.
        shadowOf(main).receiveResult(opened, shadowOf(filter.get()).getResultCode(), shadowOf(filter.get()).getResultIntent());
        filter.pause().stop().destroy();
        // Restarting and resuming the main screen lets it reload the list and map with the new
        // filters.
        controller.restart().resume();
        Backend.await(() -> true);
    }

    private void signIn(String user, String password) {
        Activity login = Screens.launch();
        Screens.type(login, ViewIds.username_input, user);
        Screens.type(login, ViewIds.password_input, password);
        Screens.click(login, ViewIds.login_button);
        // The biometric setup offer is declined with its negative button.
        Screens.dialog(login.getString(StringIds.biometric_setup_title)).findViewById(ViewIds.btn_negative).performClick();
        Intent next = Screens.next(login, 15000);
        // The intent the login screen starts next becomes the main activity, built and set up by
        // hand because Robolectric does not launch it.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // Waiting for the stations tabs fragment makes sure main shows the station screens before
        // any test step.
        Screens.fragment(main, "STATIONS_VIEW_TABS_FRAGMENT");
    }

    /** The user allows the permission the app asks for, and the system hands the answer back. */
    private void allow(String permission) {
        // Waits until the last permission request names this permission; only the first name in
        // the request is compared.
        Backend.await(() -> {
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            return asked != null && asked.requestedPermissions[0].equals(permission);
        });
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Granted on the shadow as well, so later permission checks by the app see it and not only
        // the callback.
        shadowOf(backend.app).grantPermissions(permission);
        // Builds the answer as the system's permission screen returns it, names and results as
        // extras, with a single granted result.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // Delivers the answer through Activity's hidden dispatch method, reached by reflection
        // with the request code of the prompt.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
        Backend.await(() -> true);
    }

    /** The user stands at the place. */
    private void stand(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Accuracy in metres and the current wall-clock time are set so the fix is precise and
        // recent.
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The device reports where it is once the app listens, as GPS keeps reporting.
        Backend.await(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Delivered once to the GPS listeners registered so far.
        shadowOf(locations).simulateLocation(here);
    }

    private void enterStationPin(String pin) {
        // The PIN dialog is found by the enter_plate title; the PIN goes into its plate input and
        // is submitted by its button.
        Dialog dialog = Screens.dialog(main.getString(StringIds.enter_plate));
        ((TextView) dialog.findViewById(ViewIds.plate_input)).setText(pin);
        dialog.findViewById(ViewIds.dialog_button).performClick();
    }

    /** The rows the station list shows: header titles and station names, top to bottom. */
    private List<String> rows() {
        // Reads only the rows currently laid out, not the whole adapter; a row with a station name
        // view gives the name, any other row its header title.
        List<String> rows = new ArrayList<>();
        RecyclerView list = main.findViewById(ViewIds.stations_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_rv_label_name);
            TextView header = row.findViewById(R.id.tv_station_rv_header_title);
            rows.add(String.valueOf((name != null ? name : header).getText()));
        }
        return rows;
    }

    /** Where the station stands in the list, once the list holds it. */
    private int position(String station) {
        // Scans the adapter's items rather than the laid-out rows, so stations scrolled out of
        // view are found too; with duplicate names the last index wins, and the array lets the
        // lambda hand it back.
        RecyclerView list = main.findViewById(ViewIds.stations_list);
        int[] position = {-1};
        Backend.await(() -> {
            List<GasStation> items = ((ItemListAdapter) list.getAdapter()).getItems();
            for (int i = 0; items != null && i < items.size(); i++) {
                position[0] = items.get(i).getName().equals(station) ? i : position[0];
            }
            return position[0] >= 0;
        });
        return position[0];
    }

    /** Scrolls the list to the station and taps its row. */
    private void tap(String station) {
        RecyclerView list = main.findViewById(ViewIds.stations_list);
        int position = position(station);
        // Scrolling binds the row; the wait until a view holder exists for that position must come
        // before clicking its item view.
        list.scrollToPosition(position);
        Backend.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Backend.await(() -> true);
    }
}
