/*
 * Runs end-to-end flows for refuelling, payment and charging under Robolectric. Each flow starts
 * at the launcher, signs in, and places the user at coordinates until the station list offers a
 * station there. The helpers at the bottom act as the user does. Every step goes through await,
 * which advances the main looper in 20 ms steps on real time for up to 30 seconds, and taps go
 * through tap, which first lets a second pass. The Backend rule's server records transaction
 * states and default cards per user, and the tests compare these lists after the screens have
 * moved on.
 */
package jobs.refuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;
import com.zenvoto.mobile_terminal.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.PreAuthAmountActivity;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.helpers.PrefsUtils;
import app.viewmodel.ChargingViewModel;
import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

/** The refuel, payment and charging jobs (J19-J24), from the launcher through the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class RefuelJobsTest {
    /**
     * The exact state lists asserted below, such as a single RESERVED entry, assume that each test
     * starts without earlier transactions for its user.
     */
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void outdoorRefuelWithPinUntilTheReceipt() {
        // These coordinates put the user at a station that asks for a PIN before its pumps are
        // shown.
        Activity main = atStation("anna", "Anna-2024", 52.5219, 13.4131);
        stationPin(main, "4711");
        shown(main, "SELECT_PUMP_FRAGMENT");
        answer("B-AB 1234", ViewIds.btn_option_positive); // keeps the default card
        tapRow(main, R.id.pump_list, 0);
        shown(main, "PIN_CODE_FRAGMENT");
        // Choosing a pump already creates one RESERVED transaction, before any PIN is entered.
        assertEquals(List.of("RESERVED"), backend.server.transactionStates("anna"));

        enterPin(main, "123"); // too short: nothing is sent, no answer comes
        // Running the app for a fixed 1.5 seconds with no error dialog is how the test shows that
        // nothing answered the short PIN.
        long quiet = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > quiet);
        assertNull(showing(main.getString(StringIds.pin_error_title)));
        enterPin(main, "9999"); // wrong: the server's code through ErrorMessages, the screen stays
        await(() -> showing(main.getString(StringIds.pin_error_title)) != null);
        Dialog wrongPin = showing(main.getString(StringIds.pin_error_title));
        assertTrue(Screens.contains(wrongPin.getWindow().getDecorView(), main.getString(R.string.error_code_1017)));
        // Dismissing the error leaves the reservation as it was: the state list is still a single
        // RESERVED entry.
        wrongPin.findViewById(ViewIds.btn_positive).performClick();
        assertEquals(List.of("RESERVED"), backend.server.transactionStates("anna"));

        enterPin(main, "1234");
        // The correct PIN is followed by an offer to enrol biometrics. Declining it lets the flow
        // go on to refuelling.
        answer(main.getString(StringIds.biometric_enroll_title), ViewIds.btn_negative);
        shown(main, "REFUELLING_FRAGMENT");
        // The two waits run in order, refuelling first and then the receipt. By then the single
        // transaction has moved to RECEIPT_RECEIVED.
        shown(main, "RECEIPT_FRAGMENT");
        assertEquals(List.of("RECEIPT_RECEIVED"), backend.server.transactionStates("anna"));
    }

    @Test
    public void withNoDefaultCardThePumpScreenHasOneChosen() {
        // This user has no default card, so the pump screen first asks for one to be picked.
        Activity main = atStation("emil", "Emil-2024", 52.4910, 13.3950);
        shown(main, "SELECT_PUMP_FRAGMENT");
        answer(main.getString(R.string.noDefaultCardMessage), ViewIds.btn_positive); // select a card
        shown(main, "SELECT_CARD_FRAGMENT");
        RecyclerView cards = Screens.view(main, ViewIds.cards_recycler_view);
        await(() -> cards.getChildCount() == 2);
        // The default-card dialog is answered once it shows, then the second card's button is
        // tapped. Afterwards the server lists fc-emil-2 as this user's only default.
        answer(main.getString(StringIds.default_card_title), ViewIds.btn_positive);
        tap(cards.getChildAt(1).findViewById(R.id.fl_payment_delete));
        shown(main, "SELECT_PUMP_FRAGMENT");
        assertEquals(List.of("fc-emil-2"), backend.server.defaultCards("emil"));
        answer("HH-ER 2", ViewIds.btn_option_positive); // the pump screen now offers the chosen card
    }

    @Test
    public void mileageOnlyCardAndCancellingAReservation() {
        Activity main = atStation("carla", "Carla-2024", 52.4910, 13.3950);
        shown(main, "SELECT_PUMP_FRAGMENT");
        tapRow(main, R.id.pump_list, 0);
        shown(main, "MILEAGE_FRAGMENT");
        main.onBackPressed(); // cancel
        answer(main.getString(R.string.waiting_for_pump_unlock), ViewIds.btn_positive);
        shown(main, "STATIONS_VIEW_TABS_FRAGMENT");
        // The state is awaited rather than asserted at once, because the cancellation reaches the
        // server only after the dialog.
        await(() -> backend.server.transactionStates("carla").equals(List.of("CANCELLED")));

        tapStation(main, "North Fuel Plus Kreuzberg");
        shown(main, "SELECT_PUMP_FRAGMENT");
        tapRow(main, R.id.pump_list, 0);
        shown(main, "MILEAGE_FRAGMENT");
        Screens.type(main, R.id.edit_mileage, "48200");
        tap(Screens.view(main, R.id.btn_submit_mileage));
        shown(main, "REFUELLING_FRAGMENT");
        // A second transaction is appended after the cancelled one. Either running state is
        // accepted, so the check does not depend on how far refuelling has got when it is read.
        assertEquals("CANCELLED", backend.server.transactionStates("carla").get(0));
        assertTrue(List.of("TRIGGER_PULLED", "STARTED").contains(backend.server.transactionStates("carla").get(1)));
    }

    @Test
    public void aClearedStationEmptiesThePumpList() {
        Activity main = atStation("carla", "Carla-2024", 52.4910, 13.3950);
        shown(main, "SELECT_PUMP_FRAGMENT");
        RecyclerView pumps = Screens.view(main, R.id.pump_list);
        await(() -> pumps.getChildCount() > 0);
        // The stations list filtered to nothing clears the shared station.
        new ViewModelProvider((FragmentActivity) main).get(ChargingViewModel.class).setChargePoint(null);
        // getItemCount reads the adapter's data directly, so no layout pass is needed to see the
        // cleared list.
        assertEquals(0, pumps.getAdapter().getItemCount());
    }

    @Test
    public void mileageCardIsCheckedBeforeThePin() {
        Activity main = atStation("anna", "Anna-2024", 52.5219, 13.4131);
        stationPin(main, "4711");
        answer("B-AB 1234", ViewIds.btn_option_neutral); // change card: to the one that asks for the mileage
        shown(main, "CARDS_FRAGMENT");
        RecyclerView cards = Screens.view(main, R.id.cardList);
        await(() -> cards.getChildCount() == 2);
        tap(cards.getChildAt(1).findViewById(R.id.fl_payment_delete));
        answer("B-AB 5678", ViewIds.btn_option_positive);
        // After the change, the user's defaults are the chosen card followed by the alias entry,
        // in this order.
        assertEquals(List.of("fc-anna-2", "ALIAS-ANNA-1"), backend.server.defaultCards("anna"));

        tapRow(main, R.id.pump_list, 0);
        // With the mileage card, the mileage screen comes before the PIN screen, which opens only
        // after the number is submitted.
        shown(main, "MILEAGE_FRAGMENT");
        Screens.type(main, R.id.edit_mileage, "120500");
        tap(Screens.view(main, R.id.btn_submit_mileage));
        shown(main, "PIN_CODE_FRAGMENT");
        enterPin(main, "5678");
        answer(main.getString(StringIds.biometric_enroll_title), ViewIds.btn_negative);
        shown(main, "REFUELLING_FRAGMENT");
        assertTrue(List.of("TRIGGER_PULLED", "STARTED").contains(backend.server.transactionStates("anna").get(0)));
    }

    @Test
    public void cardPaymentPageAbortCancelsAndSuccessAuthorizes() {
        Activity main = signIn("anna", "Anna-2024");
        // The drawer hides "change payment" (MainActivity.hideUnavailableMenuItems): its own handler is driven.
        NavigationView drawer = Screens.view(main, ViewIds.nav_view);
        ((MainActivity) main).onMenuItemSelected(drawer.getMenu().findItem(ViewIds.action_change_payment));
        shown(main, "CHANGE_PAYMENT_FRAGMENT");
        Screens.click(main, ViewIds.btnOtherPayments);
        shown(main, "STATIONS_VIEW_TABS_FRAGMENT");
        arrive(main, 52.4910, 13.3950);
        shown(main, "SELECT_PUMP_FRAGMENT");
        Screens.click(main, R.id.pre_auth_change);
        // performItemClick at position 2 picks the third listed amount. The pump screen then shows
        // 60 EUR.
        inOpenedActivity(main, PreAuthAmountActivity.class, amounts -> ((ListView) Screens.view(amounts, ViewIds.listView)).performItemClick(null, 2, 2));
        assertEquals("60 EUR", ((TextView) Screens.view(main, R.id.pre_auth_amount_text)).getText().toString());

        tapRow(main, R.id.pump_list, 0);
        inOpenedActivity(main, SaferPayActivity.class, RefuelJobsTest::leavePaymentPage); // unpaid: the page ends on /abort
        // The cancellation is awaited, since it follows the result handed back from the payment
        // activity.
        await(() -> backend.server.transactionStates("anna").equals(List.of("CANCELLED")));

        // From here on the server reports payments as paid. The second transaction, index 1, goes
        // through, while index 0 stays the cancelled one.
        backend.server.setPaymentsPaid(true);
        shown(main, "SELECT_PUMP_FRAGMENT");
        tapRow(main, R.id.pump_list, 0);
        inOpenedActivity(main, SaferPayActivity.class, RefuelJobsTest::leavePaymentPage); // paid: /success
        shown(main, "REFUELLING_FRAGMENT");
        assertTrue(List.of("TRIGGER_PULLED", "STARTED").contains(backend.server.transactionStates("anna").get(1)));
    }

    @Test
    public void washProductIsChosenBeforeThePin() {
        Activity main = atStation("anna", "Anna-2024", 52.5060, 13.4490);
        shown(main, "SELECT_PUMP_FRAGMENT");
        answer("B-AB 1234", ViewIds.btn_option_positive);
        tapRow(main, R.id.pump_list, 0);
        shown(main, "SELECT_WASH_PRODUCT_FRAGMENT");
        tapRow(main, ViewIds.items_list, 1); // premium
        shown(main, "PIN_CODE_FRAGMENT");
        enterPin(main, "1234");
        answer(main.getString(StringIds.biometric_enroll_title), ViewIds.btn_negative);
        shown(main, "REFUELLING_FRAGMENT");
        shown(main, "RECEIPT_FRAGMENT");
        // The receipt lists the product picked in row 1, which shows that the choice was carried
        // through to the end.
        assertTrue(Screens.contains(main.findViewById(ViewIds.container), "Premium wash"));
    }

    @Test
    public void lngVehicleIsChosenAfterTheInstructions() {
        Activity main = atStation("anna", "Anna-2024", 52.5370, 13.3450);
        shown(main, "SELECT_PUMP_FRAGMENT");
        answer("B-AB 1234", ViewIds.btn_option_positive);
        tapRow(main, R.id.pump_list, 0);
        answer(main.getString(StringIds.lng_instructions_message), ViewIds.btn_negative); // not watched yet: the video first
        inOpenedActivity(main, InstructionsActivity.class, video -> Screens.click(video, ViewIds.instructions_confirm));
        shown(main, "SELECT_VEHICLE_FRAGMENT");
        RecyclerView vehicles = Screens.view(main, ViewIds.logo_recycler_view);
        // The wait covers the first logo's image as well as the rows, so the list is fully loaded
        // before a row is tapped.
        await(() -> vehicles.getChildCount() > 0 && ((ImageView) vehicles.getChildAt(0).findViewById(R.id.imv_logo)).getDrawable() != null);
        tapRow(main, ViewIds.logo_recycler_view, 0);
        inOpenedActivity(main, InstructionsActivity.class, video -> Screens.click(video, ViewIds.instructions_confirm)); // the check video
        // This dialog is answered through ibtn_positive rather than btn_positive, as the other
        // dialogs are.
        answer(main.getString(StringIds.instruction_bigger_button_title), ViewIds.ibtn_positive);
        inOpenedActivity(main, InstructionsActivity.class, video -> Screens.click(video, ViewIds.instructions_confirm)); // the bigger tank's video
        shown(main, "PIN_CODE_FRAGMENT");
        enterPin(main, "1234");
        answer(main.getString(StringIds.biometric_enroll_title), ViewIds.btn_negative);
        shown(main, "REFUELLING_FRAGMENT");
        assertTrue(List.of("TRIGGER_PULLED", "STARTED").contains(backend.server.transactionStates("anna").get(0)));
    }

    @Test
    public void indoorPaymentByQrCode() {
        Activity main = atStation("anna", "Anna-2024", 52.5200, 13.3880);
        shown(main, "QRCODE_FRAGMENT");
        assertTrue(((ImageView) Screens.view(main, ViewIds.qrCodeImage)).getDrawable() != null);
        answer("B-AB 1234", ViewIds.btn_option_positive); // pay with the default card
        shown(main, "PIN_CODE_FRAGMENT");
        enterPin(main, "1234");
        answer(main.getString(StringIds.biometric_enroll_title), ViewIds.btn_negative);
        shown(main, "RECEIPT_FRAGMENT");
        assertEquals(List.of("RECEIPT_RECEIVED"), backend.server.transactionStates("anna"));
    }

    @Test
    public void chargingStartsAndStopsAtOchpAndOicpPoints() {
        Activity main = signIn("anna", "Anna-2024");
        // The charging switch of the filters (J16), as FilterActivity stores it.
        PrefsUtils.putBooleanPref(main, "charging_stations_active", true);
        arrive(main, 52.5096, 13.3760);
        shown(main, "SELECT_PUMP_FRAGMENT");
        answer("B-AB 1234", ViewIds.btn_option_positive);
        tapRow(main, R.id.pump_list, 0);
        answer(main.getString(StringIds.charge_point_message), ViewIds.btn_positive);
        shown(main, "REFUELLING_FRAGMENT");
        // The status label is awaited until the polled state shows as started. Only then is the
        // server's single STARTED entry checked.
        statusShows(main, R.string.statusStarted); // polled
        assertEquals(List.of("STARTED"), backend.server.transactionStates("anna"));
        tap(Screens.view(main, ViewIds.actionButton)); // stop
        answer(main.getString(R.string.stationsDialogMessage), ViewIds.btn_positive);
        // Stopping asks for confirmation, and the transaction reads COMPLETED right after the
        // answer is tapped.
        assertEquals(List.of("COMPLETED"), backend.server.transactionStates("anna"));

        shown(main, "STATIONS_VIEW_TABS_FRAGMENT");
        tapStation(main, "Hubject Charge Ostbahnhof");
        shown(main, "SELECT_PUMP_FRAGMENT");
        answer("B-AB 1234", ViewIds.btn_option_positive);
        tapRow(main, R.id.pump_list, 0);
        answer(main.getString(StringIds.charge_point_message), ViewIds.btn_positive);
        shown(main, "REFUELLING_FRAGMENT");
        statusShows(main, R.string.statusStarted);
        // The second charge is appended after the first completed one, so the list grows rather
        // than being replaced.
        assertEquals(List.of("COMPLETED", "STARTED"), backend.server.transactionStates("anna"));
        tap(Screens.view(main, ViewIds.actionButton));
        answer(main.getString(R.string.stationsDialogMessage), ViewIds.btn_positive);
        assertEquals(List.of("COMPLETED", "COMPLETED"), backend.server.transactionStates("anna"));
    }

    // ---- as the user does it ----

    /** Signs in from the launcher (location allowed) and stands at the given place; the list offers the station there. */
    private Activity atStation(String user, String password, double lat, double lng) {
        Activity main = signIn(user, password);
        arrive(main, lat, lng);
        return main;
    }

    private Activity signIn(String user, String password) {
        // The system installs the manifest's content providers at the start (Robolectric leaves it to the test): Picasso's gives it the context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The location permission and an enabled GPS provider are set before the launcher starts,
        // so the station list can receive the fixes that arrive sends.
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) backend.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity login = Screens.launch();
        Screens.type(login, ViewIds.username_input, user);
        Screens.type(login, ViewIds.password_input, password);
        Screens.click(login, ViewIds.login_button);
        // The biometric setup dialog comes up over the login activity. It is declined there before
        // the main activity is taken over.
        answer(login.getString(StringIds.biometric_setup_title), ViewIds.btn_negative);
        Activity main = Screens.follow(login);
        shown(main, "STATIONS_VIEW_TABS_FRAGMENT");
        return main;
    }

    /** The user is at the place: the list finds the station there and offers it; the user selects it. */
    private void arrive(Activity main, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(10);
        String nearby = main.getString(StringIds.station_nearby_title);
        // Holds the time when the next fix is due. It starts at zero, so the first pass sends one
        // at once.
        long[] next = {0};
        await(() -> {
            if (System.currentTimeMillis() > next[0]) { // a fix a second until the list asks for one
                here.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) backend.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
                next[0] = System.currentTimeMillis() + 1000;
            }
            // The wait ends when the latest showing dialog contains the nearby-station title.
            return showing(nearby) != null;
        });
        answer(nearby, ViewIds.btn_positive);
    }

    /** Taps the station's row in the list, scrolling down to it. */
    private static void tapStation(Activity main, String name) {
        RecyclerView list = Screens.view(main, R.id.stations_list);
        // Single-element arrays let the lambda keep the found row and the scroll position from one
        // pass to the next.
        View[] row = new View[1];
        int[] position = {0};
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // A later match overwrites an earlier one, so the last attached row containing the
                // name is the one tapped.
                row[0] = Screens.contains(list.getChildAt(i), name) ? list.getChildAt(i) : row[0];
            }
            if (row[0] == null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                // Each pass scrolls one position further and wraps with the modulo. With 5 items,
                // for example, the positions run 0, 1, 2, 3, 4, 0. Scrolling stops once the row
                // has been seen.
                list.scrollToPosition(position[0]++ % list.getAdapter().getItemCount());
            }
            return row[0] != null;
        });
        tap(row[0]);
    }

    /** Waits for the screen to open an activity for a result, lets the user act there, and hands the result back. */
    private static void inOpenedActivity(Activity parent, Class<? extends Activity> type, Consumer<Activity> user) {
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        // Each call takes one started-for-result intent off the shadow's queue. Intents for other
        // activity classes are dropped, and the wait ends at the first one of the wanted class.
        await(() -> (opened[0] = shadowOf(parent).getNextStartedActivityForResult()) != null
                && opened[0].intent.getComponent().getClassName().equals(type.getName()));
        Activity child = Screens.start(opened[0].intent);
        user.accept(child);
        // The user's action must finish the child. Its result code and intent are then delivered
        // to the parent against the same intent.
        await(child::isFinishing);
        shadowOf(parent).receiveResult(opened[0].intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // One pass lets the parent handle the delivered result before the caller continues.
        await(() -> true);
    }

    /** The billing stand-in's page: the web view is asked to load it; it redirects to its end address, which starts loading. */
    private static void leavePaymentPage(Activity page) {
        WebView web = Screens.view(page, ViewIds.webView);
        try {
            // Opens the last URL the web view was asked to load, with redirects turned off, so the
            // redirect's Location header can be read instead of being followed.
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            connection.setInstanceFollowRedirects(false);
            String end = connection.getHeaderField("Location");
            connection.disconnect();
            // The client is told that a page started at the end address, without loading it. The
            // payment screen acts on this step.
            shadowOf(web).getWebViewClient().onPageStarted(web, end, null);
        } catch (IOException e) {
            // An I/O failure becomes an AssertionError, because the Consumer that calls this
            // method cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void statusShows(Activity main, int text) {
        // The whole label text must equal the resource string; a label that only contains it does
        // not count.
        await(() -> ((TextView) Screens.view(main, ViewIds.statusLabel)).getText().toString().equals(main.getString(text)));
    }

    private static void shown(Activity activity, String tag) {
        await(() -> {
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment found by its tag but not visible does not count, so the wait goes on
            // until the screen is actually in front.
            return fragment != null && fragment.isVisible();
        });
    }

    /** The station asks for its PIN before its pumps are shown. */
    private static void stationPin(Activity main, String pin) {
        String title = main.getString(StringIds.enter_plate);
        // The dialog titled by enter_plate takes the station PIN in its plate_input field and is
        // sent with its dialog_button.
        await(() -> showing(title) != null);
        ((TextView) showing(title).findViewById(ViewIds.plate_input)).setText(pin);
        tap(showing(title).findViewById(ViewIds.dialog_button));
    }

    private static Dialog showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked. If another dialog has opened after the wanted one,
        // the text is not found and the result is null.
        return dialog != null && dialog.isShowing() && Screens.contains(dialog.getWindow().getDecorView(), text) ? dialog : null;
    }

    private static void answer(String dialogText, int button) {
        await(() -> showing(dialogText) != null);
        // showing is called again after the wait because no dialog reference is kept. It still
        // finds the dialog, since the wait has just seen it.
        tap(showing(dialogText).findViewById(button));
    }

    private static void tapRow(Activity activity, int list, int index) {
        RecyclerView rows = Screens.view(activity, list);
        await(() -> rows.getChildCount() > index);
        // The tap goes to the row itself when it has a listener. Otherwise it goes to the first
        // descendant that has one.
        tap(clickable(rows.getChildAt(index)));
    }

    private static View clickable(View view) {
        // A view with its own listener, or a view that is not a ViewGroup, is returned as it is.
        if (view.hasOnClickListeners() || !(view instanceof ViewGroup)) return view;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View inner = clickable(((ViewGroup) view).getChildAt(i));
            // Searches children depth-first and returns the first inner view that has a listener.
            // If none is found, the row itself is returned.
            if (inner.hasOnClickListeners()) return inner;
        }
        return view;
    }

    private static void enterPin(Activity activity, String pin) {
        Screens.type(activity, ViewIds.pin_input, pin);
        tap(Screens.view(activity, ViewIds.pin_submit_button));
    }

    /** A tap a second after the last one (the screens ignore quicker repeats). */
    private static void tap(View view) {
        // Advancing the looper's clock by one second gets past the screens' guard against quick
        // repeats before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // One pass of await runs the work that the click posted.
        await(() -> true);
    }

    /** Runs the app (its clock with the real one) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // The limit is 30 seconds of real time. Once it passes, the test fails with "timed out
        // waiting".
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each pass moves the main looper's clock 20 ms forward and runs what has fallen due,
            // then checks the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The short real sleep gives work on other threads, such as server answers, time
                // to arrive between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
