/*
 * Checks two behaviours of GasStation through its setters. The first is the natural ordering used
 * by Collections.sort: header entries built with the one-string constructor bracket the favorite
 * and non-favorite groups, and names are ordered within each group. The second is the joined full
 * address.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GasStationTest {
    private static GasStation station(String name, boolean favorite) {
        GasStation station = new GasStation();
        station.setName(name);
        station.setFavorite(favorite);
        return station;
    }

    @Test
    public void sortsFavoritesHeaderThenFavoritesThenStationsHeaderThenByName() {
        // Headers and stations are added out of order, so the expected order can only come from
        // compareTo and not from insertion order.
        List<GasStation> list = new ArrayList<>(Arrays.asList(station("Zeta", false), new GasStation("Stations"),
                station("Beta", true), station("Alpha", false), new GasStation("Favorites"), station("Able", true)));

        Collections.sort(list);

        List<String> names = new ArrayList<>();
        for (GasStation s : list) names.add(s.getName());
        assertEquals(Arrays.asList("Favorites", "Able", "Beta", "Stations", "Alpha", "Zeta"), names);
    }

    @Test
    public void fullAddressJoinsStreetPostCodeAndTown() {
        GasStation station = station("Alpha", false);
        station.setStreet1("Main St 1");
        station.setPostCode("12345");
        station.setTown("Springfield");
        assertEquals("Main St 1, 12345 Springfield", station.getFullAddress());
        // A post code holding the literal text "null" is dropped together with its space, so the
        // address keeps only street and town.
        station.setPostCode("null");
        assertEquals("Main St 1, Springfield", station.getFullAddress());
    }
}
