/*
 * Sends fuel-station actions on behalf of a RefuelCallback: toggling a favorite station and
 * reserving a pump for a preauthorized amount. Both are POST form requests that carry the stored
 * access token as an ASP_COOKIE cookie, with a resource timeout and no retries. The reserve reply
 * writes the ignore-PIN and request-mileage flags to preferences before any callback runs. An
 * AuthFailureError on either request skips the callback and casts the context to FragmentNavigator
 * to show the login screen, so the context must implement that interface.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import app.cardselect.RefuelCallback;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.FuelPump;
import app.model.GasStation;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import host.FragmentNavigator;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class StationActions {

    private RefuelCallback callback;
    private Context context;

    public StationActions(RefuelCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    private String getAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }

    /**
     * Favorite replies produce no error callback: a failure, a parse error and an empty body all
     * end in onFavoriteUpdated. Only a success reply while is_mobile_device_key is set shows the
     * server Message instead.
     */
    private void handleFavoriteResponse(String response) {
        String isSuccess = "";
        String message = "";

        if (!response.equals("")) {
            try {
                JSONObject resp = new JSONObject(response);
                isSuccess = resp.getString("Success");
                message = resp.getString("Message");

                if (isSuccess.equals("true")) {
                    if (!callback.canUpdateUi()) return;
                    if (PrefsUtils.getBooleanPref(context, "is_mobile_device_key")) {
                        callback.onSuccessMessage(message);
                    } else {
                        callback.onFavoriteUpdated();
                    }
                } else {
                    if (!callback.canUpdateUi()) return;
                    callback.onFavoriteUpdated();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (!callback.canUpdateUi()) return;
                callback.onFavoriteUpdated();
            }
        } else {
            // Empty
            if (!callback.canUpdateUi()) return;
            callback.onFavoriteUpdated();
        }
    }

    /**
     * The cast requires the context to be a FragmentNavigator; any other Context throws
     * ClassCastException here.
     */
    private void handleFavoriteError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            ((FragmentNavigator) context).showLogin();
        } else {
            if (!callback.canUpdateUi()) return;
            callback.onFavoriteUpdated();
        }
    }

    /**
     * A missing Status throws and ends in the parse-error path. Status is read with
     * get().toString(), so a non-string value is still compared as text.
     */
    private void handleReserveResponse(GasStation station, FuelPump pump, String response) {
        if (!response.equals("")) {
            try {
                JSONObject resp = new JSONObject(response);
                String status = resp.get("Status").toString();

                // Preferences are written before the status check, so they change even when the
                // reservation fails.
                if (resp.has("IgnorePin")) {
                    PrefsUtils.putBooleanPref(context, "ignore_pin_flag", resp.getBoolean("IgnorePin"));
                }

                // RequestMileage defaults to false when absent. The value is both stored and
                // passed to onReserveSuccess.
                boolean requestMileage = (resp.has("RequestMileage") && resp.getBoolean("RequestMileage"));
                storeRequestMileage(requestMileage);

                if (status.equals("success") && callback.canUpdateUi()) {
                    // A redirect is chosen only when RedirectUrl and Token are both present and
                    // not JSON null. Example: {"Status":"success","Token":"t"} with no RedirectUrl
                    // goes to onReserveSuccess.
                    if (resp.has("RedirectUrl")
                            && !resp.isNull("RedirectUrl")
                            && resp.has("Token")
                            && !resp.isNull("Token")) {

                        callback.onPaymentRedirect(
                                station,
                                pump,
                                resp.getString("Token"),
                                resp.getString("RedirectUrl")
                        );

                    } else {
                        callback.onReserveSuccess(station, pump, requestMileage);
                    }
                } else {
                    if (callback.canUpdateUi()) {
                        // The raw response body is passed as the error text with false, while the
                        // locally produced errors below pass true.
                        callback.showError(response, false);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (!callback.canUpdateUi()) return;
                callback.showError(context.getResources().getString(StringIds.parseError), true);
            }

        } else {
            // Empty
            if (!callback.canUpdateUi()) return;
            callback.showError(context.getResources().getString(StringIds.emptyResponse), true);
        }
    }

    /**
     * Auth failures route to login as in handleFavoriteError; other failures show the
     * network-error text.
     */
    private void handleReserveError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            ((FragmentNavigator) context).showLogin();
        } else {
            if (callback.canUpdateUi()) {
                callback.showError(context.getResources().getString(StringIds.networkError), true);
            }
        }
    }

    /**
     * Each reserve reply overwrites the stored flag, so a reply without RequestMileage resets it
     * to false.
     */
    private void storeRequestMileage(boolean requestMileage) {
        PrefsUtils.putBooleanPref(context, "request_mileage", requestMileage);
    }

    /**
     * Only the station guid is sent; the request carries no target favorite state, and the reply
     * is not read for one.
     */
    public void changeFavoriteStation(String stationGuid) {
        if (callback.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/station/ChangeStatusFavoriteStation";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleFavoriteResponse,
                    this::handleFavoriteError) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("StationGuid", stationGuid);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                    return params;
                }
            };

            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    context.getResources().getInteger(IntegerIds.timeout),
                    0,
                    0));
            BasicAuth.instance.add(context, jsonArrayRequest);
        }
    }


    /**
     * preAuthAmount is sent as its decimal string, so 50 becomes "50". The station and pump
     * getters run when Volley builds the body, and the same objects are handed back to the reply
     * handler.
     */
    public void reservePump(GasStation station, int preAuthAmount, FuelPump pump) {
        if (callback.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/filling/ReservePump";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    response -> handleReserveResponse(station, pump, response),
                    this::handleReserveError) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    // The keys are sent exactly as written, lower-initial for pumpNumber,
                    // workstationID and cardAcceptorID and upper-initial for the rest.
                    params.put("pumpNumber", String.valueOf(pump.getPumpNumber()));
                    params.put("workstationID", pump.getWorkstationId());
                    params.put("cardAcceptorID", station.getCardAcceptorId());
                    params.put("StationName", station.getName());
                    params.put("PreAuthAmount", String.valueOf(preAuthAmount));
                    params.put("CeWpPOIID", station.getCeWpPoiId());
                    params.put("CeWProviderId", station.getCeWProviderId());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                    return params;
                }
            };

            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    context.getResources().getInteger(IntegerIds.timeout),
                    0,
                    0));
            BasicAuth.instance.add(context, jsonArrayRequest);

        }
    }
}
