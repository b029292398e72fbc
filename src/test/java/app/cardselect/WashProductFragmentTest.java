/*
 * Tests how the wash product screen reacts to reservation and transaction callbacks after the user
 * has moved between screens. StackHost puts each shown screen on the back stack, so back() can pop
 * to the wash screen and then run the main looper until the pop is done. Setup points
 * PaymentConfig at a FakeBackend and stores ignore_pin_flag as true and is_car_e_wallet_user as
 * false. The station and pump are instance fields, so JUnit builds them anew for each test.
 */
package app.cardselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zenvoto.mobile_terminal.R;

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
public class WashProductFragmentTest {
    /** Keeps the replaced screens on the back stack, as the main activity does. */
    public static class StackHost extends TestHost {
        @Override
        public void showFragment(Fragment fragment, String tag) {
            // Recorded before the commit, so tests can read the requested tag even while the
            // transaction is still pending.
            shownTag = tag;
            // addToBackStack lets popBackStack return to the previous screen; without it, back()
            // would have nothing to pop.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBackend backend;
    private ActivityController<StackHost> controller;
    private StackHost host;
    private final GasStation station = new GasStation();
    private final FuelPump pump = new FuelPump();

    @Before
    public void startBackend() throws Exception {
        backend = new FakeBackend();
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        PaymentConfig.initBaseUrl(context);
        PrefsUtils.putBooleanPref(context, "ignore_pin_flag", true);
        PrefsUtils.putBooleanPref(context, "is_car_e_wallet_user", false);
        // setup() runs the activity through create, start and resume, so fragments can be
        // committed at once.
        controller = Robolectric.buildActivity(StackHost.class).setup();
        host = controller.get();
        station.setName("Alpha");
        pump.setPumpIdentifier("Wash");
        pump.setPumpNumber(5);
        ArrayList<FuelProduct> products = new ArrayList<>();
        products.add(new FuelProduct("w-1", "Basic wash", "W1", "pc", "9.00", "EUR", null));
        products.add(new FuelProduct("w-2", "Premium wash", "W2", "pc", "14.00", "EUR", null));
        pump.setProducts(products);
    }

    @After
    public void stopBackend() {
        // Winds the activity down through its lifecycle before the backend stops.
        controller.pause().stop().destroy();
        backend.stop();
    }

    private WashProductFragment open() {
        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", pump);
        WashProductFragment fragment = new WashProductFragment();
        fragment.setArguments(args);
        return host.open(fragment, "SELECT_WASH_PRODUCT_FRAGMENT");
    }

    private void back() {
        // popBackStack is asynchronous; idling the main looper carries out the pop before the test
        // continues.
        host.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDirectAuthorizationAfterAnEarlierMileageScreenOpensNoOtherScreen() throws Exception {
        WashProductFragment wash = open();
        wash.onReserveSuccess(station, pump, true); // this reservation asks for the mileage
        assertEquals("MILEAGE_FRAGMENT", host.shownTag);
        back();
        // Cleared so the assertion below can tell whether the second reservation opened any screen
        // at all.
        host.shownTag = null;
        wash.onReserveSuccess(station, pump, false); // the next needs neither PIN nor mileage
        // The second reservation goes straight to card authorization; waiting for that request
        // proves the callback has run.
        TestHost.waitFor(() -> backend.lastCall("AuthorizeCard") != null);
        // The tag is still null, so the earlier mileage flow leaves nothing behind that opens a
        // screen now.
        assertNull(host.shownTag);
    }

    @Test
    public void aTransactionStartedForALeftScreenOpensNothing() {
        WashProductFragment left = open();
        // Pops the first instance, which leaves it detached from the activity.
        back();
        open(); // reopened
        // The callback reaches the instance that was left, not the reopened one.
        left.onTransactionStarted("t-1", false);
        shadowOf(Looper.getMainLooper()).idle();
        // No refuelling screen is added for a callback from a screen that is no longer shown.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT"));
    }
}
