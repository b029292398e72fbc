/*
 * Success brings the station, a transaction match code and a mileage flag; failure brings an error
 * text.
 */
package stations;

import app.model.GasStation;

/**
 * Receives the result of ReservationApi.reserveIndoor.
 */
public interface ReservationView {

    boolean isActive();

    void onReserveSuccess(GasStation station, String transactionMatchCode, boolean requestMileage);

    void showError(String error, Boolean isLocalError);
}
