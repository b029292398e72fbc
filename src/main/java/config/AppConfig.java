package config;

import android.content.Context;
import android.content.Intent;

import com.zenvoto.mobile_terminal.activities.MainActivity;

import java.io.Serializable;

import app.model.FuelPump;
import app.model.GasStation;

/**
 * Builds the intent that opens the main screen after a login, carrying the flow screen to resume
 * and its transaction, station and pump as MainActivity and the flow fragments read them.
 */
public class AppConfig {

    public static Intent createMainIntent(Context context, String fragmentInFlow, String transactionGuid,
                                          String transactionMatchCode, GasStation station, FuelPump pump,
                                          String evseId, String directId) {
        Intent intent = new Intent(context, MainActivity.class);
        // Keys must match the names MainActivity and the flow fragments read. A null value is
        // stored and read back as null.
        intent.putExtra("FRAGMENT_IN_FLOW", fragmentInFlow);
        intent.putExtra("transactionGuid", transactionGuid);
        intent.putExtra("transaction_match_code", transactionMatchCode);
        // The cast picks putExtra's Serializable overload, matching getSerializableExtra on the
        // reading side.
        intent.putExtra("selected_station", (Serializable) station);
        intent.putExtra("selected_pump", pump);
        intent.putExtra("evseId", evseId);
        intent.putExtra("directId", directId);
        return intent;
    }
}
