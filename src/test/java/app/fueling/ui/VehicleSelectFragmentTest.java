/*
 * Exercises the vehicle selection screen's callbacks with a FakeBackend behind PaymentConfig. The
 * tests cover a transaction that starts while the activity is stopped, the choice between the PIN
 * screen and direct authorization after a reservation, and a payment result handed back through
 * onActivityResult. The car e-wallet preference, set in setup and changed within one test, decides
 * which path onReserveSuccess takes.
 */
package app.fueling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.FuelProduct;
import app.model.FuelPump;
import app.model.GasStation;
import app.refuel.FakeBackend;
import app.refuel.TestHost;

@RunWith(RobolectricTestRunner.class)
public class VehicleSelectFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBackend backend;
    private ActivityController<TestHost> controller;
    private TestHost host;
    private final GasStation station = new GasStation();
    private final FuelPump pump = new FuelPump();

    @Before
    public void startBackend() throws Exception {
        backend = new FakeBackend();
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        PaymentConfig.initBaseUrl(context);
        PrefsUtils.putBooleanPref(context, "is_car_e_wallet_user", false);
        // setup() brings the host to the resumed state, so fragments can be shown right away.
        controller = Robolectric.buildActivity(TestHost.class).setup();
        host = controller.get();
        station.setName("Alpha");
        pump.setPumpIdentifier("LNG");
        pump.setPumpNumber(2);
        ArrayList<FuelProduct> products = new ArrayList<>();
        products.add(new FuelProduct("p-1", "LNG", "L", "kg", "1.40", "EUR", null));
        pump.setProducts(products);
    }

    @After
    public void stopBackend() {
        controller.pause().stop().destroy();
        backend.stop();
    }

    private VehicleSelectFragment open() {
        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", pump);
        VehicleSelectFragment fragment = new VehicleSelectFragment();
        fragment.setArguments(args);
        return host.open(fragment, "SELECT_VEHICLE_FRAGMENT");
    }

    @Test
    public void aTransactionStartedInTheBackgroundShowsItsStatusOnReturn() {
        VehicleSelectFragment vehicles = open();
        // Puts the activity in the background, so the callback below arrives while the screen is
        // not started.
        controller.pause().stop();
        vehicles.onTransactionStarted("t-1", false);
        // Bringing the activity back and idling the looper lets the deferred screen change run.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The refuelling screen exists after the return, so the start was kept rather than
        // dropped.
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT"));
    }

    @Test
    public void aCarEWalletUserGoesStraightToTheStatusAfterAnEarlierPinFlow() throws Exception {
        open().onReserveSuccess(station, pump, false); // a card user: the PIN screen
        assertEquals("PIN_CODE_FRAGMENT", host.shownTag);

        // Changed between the two opens, so the second screen reads the new value.
        PrefsUtils.putBooleanPref(context, "is_car_e_wallet_user", true);
        open().onReserveSuccess(station, pump, false);
        // A car e-wallet user skips the PIN, and the card is authorized right away.
        TestHost.waitFor(() -> backend.lastCall("AuthorizeCard") != null);
        assertNotNull(backend.lastCall("AuthorizeCard"));
        // The shown tag is still the one from the second open, so no screen followed the
        // authorization.
        assertEquals("SELECT_VEHICLE_FRAGMENT", host.shownTag);
    }

    @Test
    public void aPaymentWithoutALogoTapIsAuthorized() throws Exception {
        // The result code is RESULT_CANCELED while the "payment_status" extra says "success"; the
        // authorization below shows that the extra decides the outcome.
        open().onActivityResult(8602, Activity.RESULT_CANCELED, new Intent().putExtra("payment_status", "success"));
        TestHost.waitFor(() -> backend.lastCall("AuthorizeCard") != null);
        // The authorization form body carries a ProductGuid field.
        assertTrue(backend.lastCall("AuthorizeCard").body.contains("ProductGuid="));
    }
}
