/*
 * Drives the signed-in main screen through two jobs: checking a typed barcode number on its own
 * screen, and opening a station's detail screen from the nearby-station dialog that a simulated
 * location fix raises. Both tests sign in through CardsTest.signIn. They depend on the Backend
 * rule for the server's answers, and they wait with Backend.await, which runs the app until a
 * condition holds.
 */
package jobs.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvoto.mobile_terminal.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import res.StringIds;
import res.ViewIds;
import testsupport.Backend;
import testsupport.Screens;

/** J27: the EAN code screen from the menu, and the screen of a PACE station chosen at the station. */
@RunWith(RobolectricTestRunner.class)
public class EanAndPaceTest {
    /**
     * As a JUnit rule, the backend is set up before each test method and torn down after it, so
     * neither test sees the other's state.
     */
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void anEanCodeIsCheckedByItsCheckDigit() {
        MainActivity main = CardsTest.signIn("anna", "Anna-2024");
        // The drawer hides the EAN code item; its handler is the program's own way there.
        main.onMenuItemSelected(CardsTest.navigation(main).getMenu().findItem(ViewIds.action_enter_ean_code));
        Screens.fragment(main, "EAN_CODE_FRAGMENT");

        // The two numbers differ only in their last digit. This one must be refused with an error
        // on the input field. The next one must be accepted and echoed in the result text.
        Screens.type(main, ViewIds.ean_code_input, "4006381333932");
        Screens.click(main, ViewIds.ean_code_check);
        assertEquals(main.getString(StringIds.ean_code_invalid), ((EditText) Screens.view(main, ViewIds.ean_code_input)).getError().toString());

        Screens.type(main, ViewIds.ean_code_input, "4006381333931");
        Screens.click(main, ViewIds.ean_code_check);
        assertEquals(main.getString(StringIds.ean_code_valid, "4006381333931"), ((TextView) Screens.view(main, ViewIds.ean_code_result)).getText().toString());
    }

    @Test
    public void atAPaceStationItsDetailsAndPricesShow() {
        // The manager is taken from the application before the loop below, so its shadow can feed
        // it location fixes.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        MainActivity main = CardsTest.signIn("anna", "Anna-2024");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5441);
        here.setLongitude(13.3521);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The user stands at the PACE station; the list offers it and the user takes it.
        Dialog[] offer = new Dialog[1];
        // Each pass sends the fix again and checks the latest dialog. The one-element array
        // carries the dialog out of the lambda, which can only capture effectively final locals.
        // The wait ends only when a showing dialog contains the nearby-station title, so an
        // unrelated dialog does not end it.
        Backend.await(() -> {
            shadowOf(locations).simulateLocation(here);
            offer[0] = ShadowDialog.getLatestDialog();
            return offer[0] != null && offer[0].isShowing()
                    && Screens.contains(offer[0].getWindow().getDecorView(), main.getString(StringIds.station_nearby_title));
        });
        // The positive button accepts the offered station, and the next line waits for the station
        // fragment.
        offer[0].findViewById(ViewIds.btn_positive).performClick();
        Screens.fragment(main, "PACE_STATION_FRAGMENT");

        // The name is asserted as soon as the fragment is found, while the address and prices are
        // awaited because they arrive later.
        assertEquals("PACE Connected Wedding", ((TextView) Screens.view(main, ViewIds.pace_station_name)).getText().toString());
        // Then the PACE service's answer: the address with its house number and the fuel prices.
        Backend.await(() -> Screens.contains(Screens.view(main, ViewIds.pace_station_address), "Muellerstrasse 12"));
        ListView prices = Screens.view(main, ViewIds.pace_fuel_list);
        // The wait is for exactly two rows, so the getChildAt(0) and getChildAt(1) calls below
        // never return null.
        Backend.await(() -> prices.getChildCount() == 2);
        assertTrue(Screens.contains(prices.getChildAt(0), "Diesel") && Screens.contains(prices.getChildAt(0), "1.659"));
        assertTrue(Screens.contains(prices.getChildAt(1), "Super E10") && Screens.contains(prices.getChildAt(1), "EUR"));
    }
}
