package stations;

import java.util.ArrayList;

import app.model.GasStation;

/**
 * Receives the filtered station list of StationApi.fetchStations with the product id, or
 * "empty_list" when nothing matched.
 */
public interface StationsListener {

    void onProductStations(ArrayList<GasStation> stations, String productId);
}
