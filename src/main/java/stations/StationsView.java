package stations;

import java.util.ArrayList;

import app.model.GasStation;

/**
 * Receives the station results of StationApi; a null list means the request failed.
 */
public interface StationsView {

    boolean isReady();

    /**
     * Each show method may receive null when its request failed, so guard before iterating.
     */
    void showStations(ArrayList<GasStation> stations);

    void showMixedStations(ArrayList<GasStation> stations);

    void showProductStations(ArrayList<GasStation> stations);

    void showPpoi(GasStation station, String ppoiId, String providerId);

    void showError(String error);

    void showPinResult(boolean valid);
}
