package app.gasstations;

import app.model.GasStation;

/**
 * Receives the station GasStationRequests fetched.
 */
public interface StationsView {

    /**
     * Whether the receiver can still show a station.
     */
    boolean isReady();

    void showStation(GasStation station);
}
