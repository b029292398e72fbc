/*
 * Queries the payment server for fuel stations and station checks, and routes each reply to a
 * StationsView or a StationsListener. Each public method checks view.isReady, builds a POST under
 * PaymentConfig.paymentMethod with the stored access token as a cookie, and queues it through
 * BasicAuth for a single attempt. The private handlers parse replies with StationParser or
 * org.json and proceed only while context and view are non-null. On an auth failure, the context,
 * which must implement FragmentNavigator, shows the login screen. Most other failures pass null to
 * a view show method, and PIN errors pass the error message.
 */
package app.api;

import res.IntegerIds;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import stations.StationsListener;
import stations.StationsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.helpers.StationParser;

import app.model.GasStation;

import host.FragmentNavigator;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class StationApi {

    private StationsView view;
    private Context context;
    /**
     * Receives product-based station results, while the other handlers report to view.
     */
    private StationsListener listener;

    /**
     * Error path for the mixed-stations request; onPpoiError reports to showMixedStations in the
     * same way.
     */
    private void onMixedStationsError(VolleyError error) {
        if (context != null && view != null) {
            if (error instanceof AuthFailureError) {
                ((FragmentNavigator)context).showLogin();
            } else {
                if (view.isReady()) {
                    view.showMixedStations(null);
                }
            }
        }
    }

    private String readAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }

    /**
     * Handles the reply to loadStationDetails. The array is turned back into its JSON text for
     * StationParser. A parsed list goes to showStations when the view is ready. A null array or a
     * null parse result leads to showStations(null), also only when ready.
     */
    private void onStationsArray(JSONArray response) {
        if (context != null && view != null) {
            if (response != null) {
                ArrayList<GasStation> stations = StationParser.parseStations(context, String.valueOf(response));
                if (stations != null) {
                    if (view.isReady()) {
                        view.showStations(stations);
                    }
                    return;
                }
                if (!view.isReady()) {
                    return;
                }
            } else {
                if (!view.isReady()) {
                    return;
                }
            }
            view.showStations(null);
        }
    }

    /**
     * Errors other than auth failures clear the station display with showStations(null) when the
     * view is ready.
     */
    private void onStationsError(VolleyError error) {
        if (context != null && view != null) {
            if (error instanceof AuthFailureError) {
                ((FragmentNavigator) context).showLogin();
            } else {
                if (view.isReady()) {
                    view.showStations(null);
                }
            }
        }
    }

    /**
     * Handles fetchStations replies from both endpoints. A parsed list goes to the listener tagged
     * with pid, or with "empty_list" when it holds no stations; for example, pid "p1" with zero
     * stations gives onProductStations(list, "empty_list"). A null body or parse result gives
     * onProductStations(null, pid). The debug log is written whenever parsing succeeds, whether
     * the view is ready or not.
     */
    private void onProductStations(String pid, String response) {
        if (context != null && view != null) {
            if (response != null) {
                ArrayList<GasStation> stations = StationParser.parseStations(context, response);
                if (stations != null) {
                    if (view.isReady()) {
                        String anchor = pid;
                        // an empty result is reported with a marker instead of the product id
                        if (stations.size() == 0) {
                            anchor = "empty_list";
                        }
                        listener.onProductStations(stations, anchor);
                    }
                    Log.d("product_based", "doGetStationsBasedOnProduct: " + response);
                    return;
                }
                if (!view.isReady()) {
                    return;
                }
            } else {
                if (!view.isReady()) {
                    return;
                }
            }
            listener.onProductStations(null, pid);
        }
    }

    /**
     * Non-auth errors go to view.showProductStations, not to the listener that successful replies
     * use.
     */
    private void onProductError(VolleyError error) {
        if (context != null && view != null) {
            if (error instanceof AuthFailureError) {
                ((FragmentNavigator) context).showLogin();
            } else {
                if (view.isReady()) {
                    view.showProductStations(null);
                }
            }
        }
    }

    /**
     * The literal "null" body means no match and gives null ids. Otherwise both ids are read in
     * order. If pPOIId parses but providerId is missing, the view gets the ppoiId with a null
     * providerId. showPpoi is called without a readiness check.
     */
    private void onPpoiChecked(GasStation station, String response) {
        if (context != null && view != null) {
            if (response.equals("null")) {
                view.showPpoi(station, null, null);
            } else {
                String ppoiId = null;
                String providerId = null;
                try {
                    JSONObject responseObject = new JSONObject(response);
                    ppoiId = responseObject.getString("pPOIId");
                    providerId = responseObject.getString("providerId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                view.showPpoi(station, ppoiId, providerId);
            }
        }
    }

    /**
     * Errors from the PPOI check are reported through showMixedStations(null), the same call that
     * onMixedStationsError makes.
     */
    private void onPpoiError(VolleyError error) {
        if (context != null && view != null) {
            if (error instanceof AuthFailureError) {
                ((FragmentNavigator) context).showLogin();
            } else {
                if (view.isReady()) {
                    view.showMixedStations(null);
                }
            }
        }
    }

    /**
     * A body of "null" goes to showError with that text. Any other body is read with
     * Boolean.parseBoolean, so only "true" in any letter case counts as valid. Anything else,
     * including malformed text, reports false.
     */
    private void onPinValidated(String response) {
        if (context != null && view != null) {
            if (response.equals("null")) {
                view.showError("null");
            } else {
                boolean valid = Boolean.parseBoolean(response);
                view.showPinResult(valid);
            }
        }
    }

    /**
     * Non-auth errors send the VolleyError's message to showError, and that message may be null.
     */
    private void onPinError(VolleyError error) {
        if (context != null && view != null) {
            if (error instanceof AuthFailureError) {
                ((FragmentNavigator) context).showLogin();
            } else {
                if (view.isReady()) {
                    view.showError(error.getMessage());
                }
            }
        }
    }

    /**
     * There are three outcomes. An unparseable reply shows null. A literal "null" body shows a
     * one-element list whose only station is named "null" and has no logo. A parsed list is shown
     * as is. The last two are skipped when the view is not ready.
     */
    private void onMixedStations(String response) {
        if (context != null && view != null) {
            ArrayList<GasStation> stations;
            if (!response.equals("null")) {
                stations = StationParser.parseStations(context, response);
                if (stations == null) {
                    if (view.isReady()) {
                        view.showMixedStations(null);
                    }
                    return;
                }
                if (!view.isReady()) {
                    return;
                }
            } else {
                stations = new ArrayList<GasStation>();
                GasStation station = new GasStation();
                station.setName("null");
                station.setMandatorLogo(null);
                stations.add(station);
                if (!view.isReady()) {
                    return;
                }
            }
            view.showMixedStations(stations);
        }
    }

    /**
     * No argument is checked here. The handlers tolerate a null context or view, but the public
     * methods call view.isReady directly.
     */
    public StationApi(StationsView view, StationsListener listener, Context context) {
        this.view = view;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Only the first station's Guid and Type are sent, as {"stations":[{"Guid":...,"Type":...}]}.
     * An empty list throws IndexOutOfBoundsException, which the JSONException catch does not
     * handle.
     */
    public void loadStationDetails(final ArrayList<GasStation> stations) {
        if (view.isReady()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/station/GetDetailsForStations";
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject previewParams = new JSONObject();
            try {
                object.put("Guid", stations.get(0).getGuid());
                object.put("Type", stations.get(0).getType());
                array.put(object);
                previewParams.put("stations", array);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The reply arrives as a JSONArray in onStationsArray, and errors go to
            // onStationsError.
            Request<JSONArray> jsonObjectRequest = new JsonArrayRequest(Request.Method.POST, url, previewParams, this::onStationsArray, this::onStationsError) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            // One attempt only, so a timeout arrives as a VolleyError in onStationsError.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
            BasicAuth.instance.add(context, jsonObjectRequest);
        }
    }

    /**
     * productCode decides the endpoint: "" or "no_selection" selects
     * GetMixedStationsMobileImproved, and any other value selects GetStationsBasedOnProduct.
     * Replies from either endpoint go to onProductStations with pid. productCode and mandatorIds
     * must be non-null.
     */
    public void fetchStations(String latitude, String longitude, String productCode, ArrayList<String> mandatorIds, String pid, int range, boolean availability) {
        if (view.isReady()) {
            String serverURL = PaymentConfig.paymentMethod;
            String endpoint = !productCode.equals("") && !productCode.equals("no_selection")
                    ? "/api/controllers/station/GetStationsBasedOnProduct"
                    : "/api/controllers/station/GetMixedStationsMobileImproved";
            String url = serverURL + endpoint;
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, response -> onProductStations(pid, response), error -> onProductError(error)) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ProductCode", productCode);
                    // Each id gets an indexed key, so ids ["a","b"] become MandatorGuids[0]=a and
                    // MandatorGuids[1]=b. ProductCode is sent on both endpoints, even when it is
                    // empty.
                    for (int i = 0; i < mandatorIds.size(); i++) {
                        params.put("MandatorGuids[" + i + "]", mandatorIds.get(i));
                    }
                    // MobileApplicationId is left out of requests to the mixed endpoint.
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")
                            && !endpoint.equals("/api/controllers/station/GetMixedStationsMobileImproved")){
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    // Location, range and charging filters are sent only on the mixed endpoint.
                    // Range is multiplied by 1000, so 5 is sent as "5000", and a range of 0 leaves
                    // the key out.
                    if (productCode.equals("") || productCode.equals("no_selection")) {
                        if (range != 0) {
                            params.put("Range", String.valueOf(range*1000));
                        }
                        params.put("ChargingStations", String.valueOf(availability));
                        params.put("Latitude", latitude);
                        params.put("Longitude", longitude);
                    }

                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
            BasicAuth.instance.add(context, jsonObjectRequest);
        }
    }

    /**
     * The station's card acceptor id is sent, and the reply is parsed in onPpoiChecked with the
     * station passed along.
     */
    public void checkPpoi(GasStation gasStation) {
        if (view.isReady()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/station/CheckMatchingPPOIOptimized";
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, response -> onPpoiChecked(gasStation, response), error -> onPpoiError(error)) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("CardAcceptorId", gasStation.getCardAcceptorId());
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
            BasicAuth.instance.add(context, jsonObjectRequest);
        }
    }

    /**
     * The station GUID and the entered PIN are posted, and onPinValidated reads the reply as
     * boolean text.
     */
    public void validatePin(String guid, String pin) {
        if (view.isReady()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/station/ValidateStationPin";
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, response -> onPinValidated(response), error -> onPinError(error)) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Guid", guid);
                    params.put("StationPIN", pin);
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
            BasicAuth.instance.add(context, jsonObjectRequest);
        }
    }

    /**
     * Unlike fetchStations, Range is sent as given, not multiplied, and a range of 0 is still sent
     * as "0". Coordinates are sent as Double.toString text; for example, 48.1 becomes "48.1".
     */
    public void fetchNearbyStations(double lat, double lng, int range, boolean availability) {
        if (view.isReady()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/station/GetMixedStationsMobileImproved";
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, response -> onMixedStations(response), error -> onMixedStationsError(error)) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    String latString = Double.toString(lat);
                    String lngString = Double.toString(lng);
                    params.put("Latitude", latString);
                    params.put("Longitude", lngString);
                    params.put("Range", String.valueOf(range));
                    params.put("ChargingStations", String.valueOf(availability));
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
            BasicAuth.instance.add(context, jsonObjectRequest);
        }
    }
}
