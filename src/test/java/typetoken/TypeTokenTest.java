/*
 * Saves a one-element list of GasStation through PrefsUtils, loads it back under Robolectric's
 * application context, and checks that the loaded element is a GasStation with the same name.
 */
package typetoken;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.helpers.PrefsUtils;
import app.model.GasStation;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypeTokenTest {
    @Test
    public void savedStationsComeBackAsStations() {
        Context context = RuntimeEnvironment.getApplication();
        GasStation station = new GasStation();
        station.setName("Main Street");
        ArrayList<GasStation> stations = new ArrayList<>();
        stations.add(station);

        PrefsUtils.saveNearStations(context, stations);
        // The TypeToken gives Gson the element type; without it the elements would be maps.
        GasStation loaded = PrefsUtils.loadNearStations(context).get(0);

        // Comparing the name checks that the field survives the save and load, not only that the
        // element has the right type.
        assertEquals("Main Street", loaded.getName());
    }
}
