/*
 * Robolectric tests of ItemListAdapter's search filter, its header rows and its row binding.
 * Stations come from the station helper, except that one test adds header rows through
 * StationParser. Each search result reported through onFilterResult is recorded in results, and
 * names turns the adapter's current items into a list of names to compare.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.mobile_terminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.helpers.StationParser;
import app.model.GasStation;

@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest {

    /**
     * Each onFilterResult call adds "emptyList:searchText", so the last entry holds the latest
     * search's outcome, for example "true:nowhere".
     */
    private final List<String> results = new ArrayList<>();

    private final ItemListAdapter.ItemListListener listener = new ItemListAdapter.ItemListListener() {
        @Override
        public void onItemClick(GasStation station) {
        }

        @Override
        public void onFilterResult(boolean emptyList, String searchText) {
            results.add(emptyList + ":" + searchText);
        }
    };

    /**
     * Builds an ordinary station of type "StandardStation", setting only the address fields and
     * the favourite flag that the tests check.
     */
    private static GasStation station(String name, String street, String postCode, String town, boolean favorite) {
        GasStation station = new GasStation();
        station.setName(name);
        station.setStreet1(street);
        station.setPostCode(postCode);
        station.setTown(town);
        station.setType("StandardStation");
        station.setFavorite(favorite);
        return station;
    }

    private static List<String> names(List<GasStation> stations) {
        List<String> names = new ArrayList<>();
        for (GasStation station : stations) {
            names.add(station.getName());
        }
        return names;
    }

    @Test
    public void searchMatchesTownNameStreetOrPostCodeFromThreeCharactersAndKeepsTheCallersList() {
        Application app = RuntimeEnvironment.getApplication();
        ItemListAdapter adapter = new ItemListAdapter(app, listener);
        ArrayList<GasStation> stations = new ArrayList<>(Arrays.asList(
                station("Aral Nord", "Hafenstrasse 1", "20095", "Hamburg", false),
                station("Shell Mitte", "Ringweg 4", "80331", "Munich", false),
                station("Esso West", "Hamburger Allee 9", "50667", "Cologne", false)));
        adapter.setItems(stations, true);

        // Letter case is ignored: "HAMBURG" matches the first station's town and the street
        // "Hamburger Allee" of the third.
        adapter.filter("HAMBURG");
        assertEquals(Arrays.asList("Aral Nord", "Esso West"), names(adapter.getItems()));
        // A part of a post code is enough: "8033" matches "80331".
        adapter.filter("8033");
        assertEquals(Arrays.asList("Shell Mitte"), names(adapter.getItems()));
        adapter.filter("ham");
        assertEquals(2, adapter.getItemCount());

        // A two-letter query filters nothing, so all three stations stay; filtering begins at
        // three characters.
        adapter.filter("zz");
        assertEquals(3, adapter.getItemCount());
        // No station matches, so the list is empty and onFilterResult reports true with the query.
        adapter.filter("nowhere");
        assertEquals(0, adapter.getItemCount());
        assertEquals("true:nowhere", results.get(results.size() - 1));
        // A search without matches leaves the list the screen handed over intact.
        assertEquals(3, stations.size());
        // An empty query brings back every station passed to setItems.
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void favouritesAndStationsHeadersAreDrawnAsHeaderRowsAndNeverMatchASearch() {
        Application app = RuntimeEnvironment.getApplication();
        ItemListAdapter adapter = new ItemListAdapter(app, listener);
        ArrayList<GasStation> stations = new ArrayList<>(Arrays.asList(
                station("Shell Mitte", "Ringweg 4", "80331", "Munich", true),
                station("Aral Nord", "Hafenstrasse 1", "20095", "Hamburg", false)));
        // Puts a "Favorites" header before the favourite station and a "Stations" header before
        // the rest, as the order asserted next shows.
        StationParser.addHeaderItems(app, stations);
        adapter.setItems(stations, true);

        assertEquals(Arrays.asList("Favorites", "Shell Mitte", "Stations", "Aral Nord"), names(adapter.getItems()));
        FrameLayout parent = new FrameLayout(app);
        // Positions 0 and 2 hold the headers, so their view types give header holders whose title
        // shows the header's name.
        RecyclerView.ViewHolder favouritesHeader = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(favouritesHeader, 0);
        RecyclerView.ViewHolder stationsHeader = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2));
        adapter.onBindViewHolder(stationsHeader, 2);
        assertEquals("Favorites", ((TextView) favouritesHeader.itemView.findViewById(R.id.tv_station_rv_header_title)).getText().toString());
        assertEquals("Stations", ((TextView) stationsHeader.itemView.findViewById(R.id.tv_station_rv_header_title)).getText().toString());
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(3));
        adapter.onBindViewHolder(row, 3);
        // A station row joins its address as "street, post code town".
        assertEquals("Hafenstrasse 1, 20095 Hamburg", ((TextView) row.itemView.findViewById(R.id.tv_rv_label_address)).getText().toString());

        // "stations" equals a header's name in all but case, yet it matches nothing, so headers
        // never take part in a search.
        adapter.filter("stations");
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void aRowReusedForAStationWithAnAddressShowsTheAddress() {
        Application app = RuntimeEnvironment.getApplication();
        ItemListAdapter adapter = new ItemListAdapter(app, listener);
        // The first station has blank street, post code and town; the second has a full address.
        adapter.setItems(new ArrayList<>(Arrays.asList(station("Aral Nord", "", "", "", false),
                station("Esso West", "Hamburger Allee 9", "50667", "Cologne", false))), false);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);
        // The same holder is bound first to the station with no address and then to the one with
        // an address, whose address label must then be visible.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_rv_label_address).getVisibility());
    }
}
