/*
 * Checks that the near-station list survives saving to preferences and loading back, with header
 * entries and nested pump products, and that clearing removes it. Loading returns null, not an
 * empty list, when nothing is stored.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.FuelProduct;
import app.model.FuelPump;
import app.model.GasStation;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nearStationsRoundTripThroughGsonAndClear() {
        assertNull(PrefsUtils.loadNearStations(context));
        GasStation station = new GasStation();
        station.setGuid("s1");
        station.setName("Alpha");
        FuelPump pump = new FuelPump();
        pump.setPumpNumber(2);
        ArrayList<FuelProduct> products = new ArrayList<>();
        products.add(new FuelProduct("p1", "Diesel", "D", "l", "1.65", "EUR", null));
        pump.setProducts(products);
        ArrayList<FuelPump> pumps = new ArrayList<>();
        pumps.add(pump);
        station.setPumps(pumps);
        ArrayList<GasStation> list = new ArrayList<>();
        // A header entry built from a name alone; after loading it must still report isNamed.
        list.add(new GasStation("Favorites"));
        list.add(station);

        PrefsUtils.saveNearStations(context, list);
        ArrayList<GasStation> loaded = PrefsUtils.loadNearStations(context);

        assertTrue(loaded.get(0).isNamed());
        assertEquals("s1", loaded.get(1).getGuid());
        // The product text three levels down survives, so pumps and products are stored together
        // with the station.
        assertEquals("Diesel", loaded.get(1).getPumps().get(0).getProducts().get(0).getAdditionalProductText());
        PrefsUtils.clearNearStations(context);
        // After clearing, loading returns null again, just as before the first save.
        assertNull(PrefsUtils.loadNearStations(context));
    }
}
