/*
 * Checks the distance and range helpers of GeoUtils on plain GasStation objects that at() places
 * by latitude and longitude.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import app.model.GasStation;

public class GeoUtilsTest {
    private static GasStation at(double lat, double lng) {
        GasStation station = new GasStation();
        station.setGpsLat(lat);
        station.setGpsLong(lng);
        return station;
    }

    @Test
    public void distanceIsInMeters() {
        // one minute of latitude is one nautical mile in the formula: 1852 m
        assertEquals(1853.2, GeoUtils.distanceMeters(48.0, 11.0, 48.0 + 1 / 60.0, 11.0), 1.0);
    }

    @Test
    public void rangeIsStrictAndNearbyMeansUnder100Meters() {
        // 0.0005 degrees of latitude is 0.03 minutes, about 56 m, which is under the 100 m nearby
        // limit.
        GasStation near = at(48.0005, 11.0);
        // 0.01 degrees is 0.6 minutes, about 1112 m: inside 2000 m, outside 1000 m, and not
        // nearby.
        GasStation far = at(48.01, 11.0);
        assertTrue(GeoUtils.isWithinDistance(48.0, 11.0, far, 2000));
        assertFalse(GeoUtils.isWithinDistance(48.0, 11.0, far, 1000));
        // filterNearby keeps only the near station, in list order.
        assertEquals(Arrays.asList(near), GeoUtils.filterNearby(48.0, 11.0, new ArrayList<>(Arrays.asList(near, far))));
    }

    @Test
    public void aStationAtTheUsersOwnPositionIsNearby() {
        // At this latitude the cosine sum rounds to slightly above one.
        GasStation here = at(52.5014, 13.4131);
        // The distance is exactly zero, not NaN, for identical points.
        assertEquals(0.0, GeoUtils.distanceMeters(52.5014, 13.4131, 52.5014, 13.4131), 0.0);
        assertEquals(Arrays.asList(here), GeoUtils.filterNearby(52.5014, 13.4131, new ArrayList<>(Arrays.asList(here))));
    }
}
