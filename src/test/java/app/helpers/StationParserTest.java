/*
 * Checks StationParser on JSON strings: station lists with optional header entries, charging
 * points, the details of a single station taken from a data and included structure, and the
 * removal of headers. An entry that fails to parse makes the whole result null rather than a
 * shorter list.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.ChargingPoint;
import app.model.GasStation;

@RunWith(RobolectricTestRunner.class)
public class StationParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one station object with fixed address, currency and position fields. The pumps
     * argument is inserted as raw JSON, so callers can pass an array, "[]" or "null". Protocol and
     * GPSLong are JSON null, and IsFavorite follows the flag.
     */
    private static String station(String guid, String name, boolean favorite, String pumps) {
        return "{\"Guid\":\"" + guid + "\",\"Name\":\"" + name + "\",\"Street1\":\"Main St 1\",\"CardAcceptorID\":\"77\","
                + "\"Protocol\":null,\"CeWpPOIID\":\"\",\"CeWProviderId\":\"\",\"Town\":\"Springfield\",\"PostCode\":\"12345\","
                + "\"MandatorCurrency\":\"EUR\",\"PreAuthAmount\":120,\"Currency\":\"EUR\",\"IsFavorite\":" + favorite
                + ",\"GPSLat\":48.1,\"GPSLong\":null,\"Type\":\"StandardStation\",\"Pumps\":" + pumps + "}";
    }

    @Test
    public void stationsAreParsedWithPumpsAndHeadersWhenFavoritesLead() {
        String pumps = "[{\"PumpNumber\":3,\"PumpIdentifier\":\"P3\",\"Products\":[{\"Guid\":\"p1\",\"AdditionalProductText\":\"Diesel\","
                + "\"ProductCode\":\"D\",\"UnitMeasure\":\"l\",\"UnitPrice\":\"1.65\",\"VehicleProductMappings\":[{\"VehicleType\":\"Car\","
                + "\"ProductCode\":\"D\",\"AdditionalProductText\":\"Diesel\",\"LogoVehicle\":\"car\",\"StationGuid\":\"s1\",\"VideoPath\":[\"v.mp4\"]}]}]}]";
        // Alpha is a favorite and Beta is not, which puts a header before each group.
        ArrayList<GasStation> list = StationParser.parseStations(context,
                "[" + station("s1", "Alpha", true, pumps) + "," + station("s2", "Beta", false, "null") + "]");

        // Two stations plus two headers, in the order Favorites, Alpha, Stations, Beta.
        assertEquals(4, list.size());
        assertTrue(list.get(0).isNamed());
        assertEquals("Favorites", list.get(0).getName());
        GasStation alpha = list.get(1);
        assertEquals("s1", alpha.getGuid());
        // A JSON null Protocol comes back as the string "null".
        assertEquals("null", alpha.getProtocol());
        assertEquals(48.1, alpha.getGpsLat(), 0);
        // A null GPSLong becomes 0.
        assertEquals(0, alpha.getGpsLong(), 0);
        assertEquals(3, alpha.getPumps().get(0).getPumpNumber());
        // The product JSON has no Currency, yet the product reports EUR, the currency that both
        // station fields carry.
        assertEquals("EUR", alpha.getPumps().get(0).getProducts().get(0).getCurrency());
        assertEquals("v.mp4", alpha.getPumps().get(0).getProducts().get(0).getVehicleProductMappings().get(0).getVideoPath().get(0));
        assertEquals("Stations", list.get(2).getName());
        // Beta's "Pumps": null gives an empty list, not null.
        assertTrue(list.get(3).getPumps().isEmpty());
    }

    @Test
    public void noHeadersWithoutFavoritesAndNullOnBadEntries() {
        // A single station that is not a favorite gets no headers, so the list holds only that
        // station.
        assertEquals(1, StationParser.parseStations(context, "[" + station("s2", "Beta", false, "[]") + "]").size());
        // An entry without a Guid fails, and with it the whole list becomes null.
        assertNull(StationParser.parseStations(context, "[{\"Name\":\"no guid\"}]"));
        // Text that is not JSON also gives null rather than throwing.
        assertNull(StationParser.parseStations(context, "not json"));
    }

    @Test
    public void chargingPointsAreParsedAndOneBadEntryDropsAll() {
        String point = "{\"guid\":\"c1\",\"Name\":\"CP 1\",\"EvseID\":\"DE*ABC*E1\",\"Status\":\"Available\",\"ProviderName\":\"P\","
                + "\"Is24Hours\":true,\"OpeningTimes\":[\"Mo-Su 0-24\"],\"Plugs\":[\"Type2\"],\"ChargingFacilities\":[{\"guid\":\"f1\","
                + "\"PowerType\":\"AC\",\"Voltage\":400,\"Amperage\":32,\"Power\":22,\"ChargingModes\":[\"Mode3\"]}]}";
        // Charging points use a lowercase "guid" key.
        ArrayList<ChargingPoint> points = StationParser.parseChargingStations("[" + point + "]");
        assertEquals(1, points.size());
        assertEquals("DE*ABC*E1", points.get(0).getEvseId());
        assertTrue(points.get(0).isOpen24Hour());
        assertEquals("Type2", points.get(0).getPlugs().get(0));

        // The second point lacks most fields, and its failure drops the valid first point as well.
        assertNull(StationParser.parseChargingStations("[" + point + ",{\"guid\":\"c2\",\"Name\":\"x\"}]"));
    }

    @Test
    public void stationDetailsGetOnePumpAndTheJoinedStreet() {
        String json = "{\"data\":{\"id\":\"pace-1\",\"attributes\":{\"address\":{\"city\":\"Springfield\",\"countryCode\":\"DE\","
                + "\"houseNo\":\"5\",\"postalCode\":\"12345\",\"street\":\"Main St\"},\"brand\":\"B\",\"latitude\":48.1,"
                + "\"longitude\":11.5,\"stationName\":\"Pace One\"}},\"included\":[{\"id\":\"d\",\"type\":\"fuelPrice\","
                + "\"attributes\":{\"currency\":\"EUR\",\"fuelType\":\"diesel\",\"price\":1.5,\"productName\":\"Diesel\"}}]}";
        GasStation station = StationParser.parseStationDetails(context, json);

        assertEquals("pace-1", station.getGuid());
        // Stations parsed from details get the type PaceStation.
        assertEquals("PaceStation", station.getType());
        // Street and house number are joined with a space, so "Main St" and "5" give "Main St 5".
        assertEquals("Main St 5", station.getStreet1());
        // The one included fuel price becomes a single pump numbered 1.
        assertEquals(1, station.getPumps().size());
        assertEquals(1, station.getPumps().get(0).getPumpNumber());
        // A data object without attributes yields null.
        assertNull(StationParser.parseStationDetails(context, "{\"data\":{}}"));
    }

    @Test
    public void removeHeadersUndoesAddHeaderItems() {
        GasStation favorite = new GasStation();
        favorite.setName("Alpha");
        favorite.setFavorite(true);
        GasStation other = new GasStation();
        other.setName("Beta");
        ArrayList<GasStation> list = new ArrayList<>();
        list.add(favorite);
        list.add(other);

        // Headers are added around the favorite and the other station, then removed again.
        StationParser.removeHeaders(StationParser.addHeaderItems(context, list));

        assertEquals(2, list.size());
        // Afterwards the list holds only the two stations, and neither one is a header.
        assertFalse(list.get(0).isNamed() || list.get(1).isNamed());
    }
}
