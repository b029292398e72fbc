/*
 * Drives the pump selection screen against a FakeBackend. Each test opens the fragment in a
 * TestHost with a station that has one pump, lets the backend answer the reservation or card
 * request with a fixed reply, and checks which screen or dialog follows. Setup stores the backend
 * URL in preferences before PaymentConfig.initBaseUrl reads it. The payment type preference
 * decides whether the screen reserves a pump or first loads cards. The host and the backend are
 * closed after each test.
 */
package app.cardselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.FuelProduct;
import app.model.FuelPump;
import app.model.GasStation;
import app.refuel.FakeBackend;
import app.refuel.TestHost;
import res.StringIds;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class PumpSelectionFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBackend backend;
    private TestHost host;
    private FuelPump pump;

    @Before
    public void startBackend() throws Exception {
        backend = new FakeBackend();
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        // Must come after the URL preference, because the base URL is taken from it here.
        PaymentConfig.initBaseUrl(context);
        PrefsUtils.putStringPref(context, "payment_type_value", PaymentConfig.PaymentType.OTHER_PAYMENT.name());
        host = TestHost.start();
        pump = new FuelPump();
        pump.setPumpIdentifier("Diesel");
        pump.setPumpNumber(4);
        pump.setWorkstationId("W-1");
        ArrayList<FuelProduct> products = new ArrayList<>();
        products.add(new FuelProduct("p-1", "Diesel", "D", "l", "1.65", "EUR", null));
        // The pump carries one Diesel product, so the list has a row to click.
        pump.setProducts(products);
    }

    @After
    public void stopBackend() {
        host.close();
        backend.stop();
    }

    private PumpSelectionFragment open() {
        GasStation station = new GasStation();
        station.setGuid("s-1");
        station.setName("Alpha");
        station.setProtocol("Standard");
        station.setType("Fuel");
        station.setCardAcceptorId("C-1");
        station.setCeWpPoiId("P-1");
        station.setCeWProviderId("V-1");
        ArrayList<FuelPump> pumps = new ArrayList<>();
        pumps.add(pump);
        station.setPumps(pumps);
        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        PumpSelectionFragment fragment = new PumpSelectionFragment();
        fragment.setArguments(args);
        // host.shownTag reports this tag while this screen stays in front.
        return host.open(fragment, "SELECT_PUMP_FRAGMENT");
    }

    /**
     * Registers the reply, opens a fresh screen and taps the first pump row. It then blocks until
     * the screen is replaced or an alert dialog appears, so each outcome is settled before the
     * assertions run.
     */
    private void reserve(String reply) throws Exception {
        backend.answer("ReservePump", reply);
        // Moves the shadow clock two seconds forward on every call, so successive reservations in
        // one test happen at different clock times.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        RecyclerView pumps = open().requireView().findViewById(ViewIds.pump_list);
        pumps.getChildAt(0).performClick();
        TestHost.waitFor(() -> !"SELECT_PUMP_FRAGMENT".equals(host.shownTag) || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void aReservedPumpAsksForThePinOrTheMileage() throws Exception {
        reserve("{\"Status\":\"success\",\"IgnorePin\":false,\"RequestMileage\":false}");
        // The reservation request must carry pump number 4, set in setup, as a form field.
        assertTrue(backend.lastCall("ReservePump").body.contains("pumpNumber=4"));
        assertEquals("PIN_CODE_FRAGMENT", host.shownTag);

        reserve("{\"Status\":\"success\",\"IgnorePin\":false,\"RequestMileage\":true}");
        // The reply differs only in RequestMileage being true, which routes to the mileage screen
        // instead of the PIN screen.
        assertEquals("MILEAGE_FRAGMENT", host.shownTag);
    }

    @Test
    public void aRefusedReservationShowsWhy() throws Exception {
        reserve("{\"Status\":\"failure\",\"Code\":1020}");
        TextView title = ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.tv_title);
        // A failure status opens a dialog titled with the aborted-transaction text, while the pump
        // screen stays shown.
        assertEquals(context.getString(StringIds.transaction_aborted_title), title.getText().toString());
        assertEquals("SELECT_PUMP_FRAGMENT", host.shownTag);
    }

    @Test
    public void aFailedCardLoadKeepsThePumpScreen() throws Exception {
        PrefsUtils.putStringPref(context, "payment_type_value", PaymentConfig.PaymentType.FUEL_CARD_PAYMENT.name());
        open(); // the cards' answer is "null": the load fails
        TestHost.waitFor(() -> backend.lastCall("GetCardsForUser") != null);
        // Once the card request has been seen, the test waits another 1.5 seconds of wall-clock
        // time, so a late screen change would have had time to happen before the assertion.
        long quiet = System.currentTimeMillis() + 1500;
        TestHost.waitFor(() -> System.currentTimeMillis() > quiet);
        assertEquals("SELECT_PUMP_FRAGMENT", host.shownTag);
    }
}
