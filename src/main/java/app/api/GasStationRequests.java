/*
 * Fetches details for one gas station from the PACE points-of-interest service and hands the
 * parsed GasStation to a StationsView. The base URL comes from the saved server override when that
 * value has a host, and otherwise from the paceApiUrl string resource. Successful bodies are
 * logged and parsed by StationParser. An authentication failure sends the hosting context to the
 * login screen, and other errors are only logged.
 */
package app.api;

import app.gasstations.StationsView;

import res.StringIds;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.helpers.PrefsUtils;
import app.helpers.StationParser;
import app.model.GasStation;

import host.FragmentNavigator;

import app.network.BasicAuth;

/**
 * Holds the view and context given at construction and uses both in the request callbacks, so one
 * instance serves one screen.
 */
public class GasStationRequests {


    private Context context;
    private StationsView stationsView;

    public GasStationRequests(StationsView stationsView, Context context) {
        this.stationsView = stationsView;

        this.context = context;
    }

    /**
     * Read on every call, so a changed device id is picked up by the next request's headers.
     */
    private String getDeviceId() {
        return PrefsUtils.getStringPref(context, "device_id_key");
    }


    /**
     * Returns without a request when the view is not ready, so no callback follows in that case.
     */
    public void fetchStationDetails(String stationId) {

        if (!stationsView.isReady()) {
            return;
        }
        // The server URL override setting, when saved, stands in for the PACE service too: the
        // PACE paths are asked of its host.
        Uri serverOverride = Uri.parse(PrefsUtils.getStringPref(context, "user_server_url"));
        // A saved value with a scheme, a host, a port and a path keeps only the scheme and the
        // host with its port, because getEncodedAuthority carries the port. A value that does not
        // parse to a host falls back to the resource URL.
        String paceBase = serverOverride.getHost() == null ? context.getString(StringIds.paceApiUrl)
                : serverOverride.getScheme() + "://" + serverOverride.getEncodedAuthority();
        String url = paceBase + "/poi/beta/gas-stations/" + stationId;

     StringRequest request =
                new StringRequest(Request.Method.GET, url,
                        this::handleStationsResponse,
                        this::handleStationsError) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                            params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                        }
                        params.put("Device-ID", getDeviceId());
                        return params;
                    }


                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        // A GET request sends no form parameters, so the application id goes
                        // with the headers.
                        if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                            headers.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                        }
                        headers.put("Device-ID", getDeviceId());
                        return headers;
                    }
                };

        BasicAuth.instance.add(context, request);
    }

    /**
     * A null response is only logged, and the view is not told.
     */
    private void handleStationsResponse(String response) {
        if (context == null || stationsView == null) {
            return;
        }
        if (response != null) {
            Log.d("PACE", "doGetAllPaceStationsRequest: " + response);
            GasStation gasStation = StationParser.parseStationDetails(context, response);
            stationsView.showStation(gasStation);
        } else {
            Log.d("PACE", "doGetAllPaceStationsRequest: response is null");
        }
    }

    private void handleStationsError(VolleyError error) {
        if (context == null || stationsView == null) {
            return;
        }

        // The context must implement FragmentNavigator, or this cast throws ClassCastException
        // inside Volley's callback.
        if (error instanceof AuthFailureError) {
            ((FragmentNavigator) context).showLogin();
        } else {
            Log.d("PACE", "doGetAllPaceStationsRequest: Error occured");

        }

    }


}
