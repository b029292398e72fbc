/*
 * Callback contract for the charging-station operations: each step, from loading charging points
 * to authorizing, controlling and selecting an EVSE, reports either success with its payload or
 * failure with an error text. canUpdateUi lets the receiver say whether it can still take results.
 */
package app.stations;

import java.util.ArrayList;

import app.model.ChargingPoint;

/**
 * Receives the results of ChargingApi; an error text is "authorization_error" when the session
 * was refused.
 */
public interface StationEventListener {

    boolean canUpdateUi();

    void onChargingPointsLoaded(ArrayList<ChargingPoint> chargingPoints);

    void onChargingPointsError(String error);

    void onAuthorizeStartSuccess(String transactionGuid);

    void onAuthorizeStartError(String error);

    void onAuthorizeStopSuccess();

    void onAuthorizeStopError(String error);

    void onControlStartSuccess();

    void onControlStartError(String error);

    void onControlStopSuccess();

    void onControlStopError(String error);

    void onSelectEvseSuccess(String directId);

    void onSelectEvseError(String error);
}
