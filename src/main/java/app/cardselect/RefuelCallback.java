package app.cardselect;

import app.model.FuelPump;
import app.model.GasStation;

/**
 * Receives the results of StationActions: the favourite toggle and the pump reservation.
 */
public interface RefuelCallback {

    /**
     * Whether the receiver's screen still exists to take a result.
     */
    boolean canUpdateUi();

    void onFavoriteUpdated();

    void onSuccessMessage(String message);

    void onPaymentRedirect(GasStation station, FuelPump pump, String token, String redirectUrl);

    void onReserveSuccess(GasStation station, FuelPump pump, boolean requestMileage);

    void showError(String error, Boolean isLocalError);
}
