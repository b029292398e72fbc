/*
 * Issues authenticated charging-station requests and maps each JSON reply onto one success/error
 * pair of StationEventListener callbacks. Each request method first checks that the listener is
 * non-null and canUpdateUi() is true. It then builds a POST form request that carries the stored
 * access token as an ASP_COOKIE cookie, and passes it to BasicAuth.instance with a resource
 * timeout and no retries. Replies are read field by field into strings that start empty, so a
 * parse failure falls through to the error callback. selectEvse reports a DirectId, the same kind
 * of value that controlEvseStart and controlEvseStop send. Only getChargingPoints keeps its
 * request, so that cancelChargingPoints can cancel it.
 */
package app.api;

import res.IntegerIds;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.stations.StationEventListener;

import app.model.ChargingPoint;

import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.helpers.StationParser;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class ChargingApi {

    private StationEventListener listener;
    private Context context;
    /**
     * Holds the last request made by getChargingPoints, kept only for cancelChargingPoints; each
     * new load overwrites it.
     */
    private Request<?> chargingPointsRequest;

    public ChargingApi(StationEventListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Called from getHeaders, so the token is read when Volley asks for headers, not when the
     * request object is built.
     */
    private String getAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }



    /**
     * A null response and a parser result of null both end in onChargingPointsLoaded(null), so the
     * listener must treat null as no data. A non-null list is delivered and then logged.
     * canUpdateUi is checked after parsing, so a listener that can no longer update gets no
     * callback at all.
     */
    private void handleChargingPointsResponse(String response) {
        // When constructed with a null listener or context, the reply is dropped silently.
        if (context == null || listener == null) {
            return;
        }

        if (response != null) {

            ArrayList<ChargingPoint> chargingPoints = StationParser.parseChargingStations(response);
            if (chargingPoints != null) {
                if (!listener.canUpdateUi()) return;
                listener.onChargingPointsLoaded(chargingPoints);
                Log.e("ChargingPoints", chargingPoints.toString());
                return;
            }

        }

        if (!listener.canUpdateUi()) return;
        listener.onChargingPointsLoaded(null);
    }

    /**
     * An auth failure maps to the marker string "authorization_error", and every other Volley
     * error sends an empty string, so listeners tell the two cases apart by value. The same split
     * is used by each error handler below.
     */
    private void handleChargingPointsError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            listener.onChargingPointsError("authorization_error");
        } else {
            listener.onChargingPointsError("");
        }
    }

    /**
     * Missing fields leave status empty, and every status other than "success" is reported as a
     * failure.
     */
    private void handleRemoteStartResponse(String response) {
        String transactionId = "";
        String status = "";
        if (context == null || listener == null || response == null) {
            return;
        }
        Log.d("HUBJECT_START", "postChargingAuthorizeRemoteStart: "+response);
        JSONObject resp = new JSONObject();
        try {
            resp = new JSONObject(response);
            status = resp.getString("Status");
            // Both fields default to empty, so a JSONException still reaches the status check.
            // Example: {"Status":"success"} with no TransactionGuid leaves status "success" and
            // transactionId "", which calls onAuthorizeStartSuccess("").
            transactionId = resp.getString("TransactionGuid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null response has already returned with no callback; past this check a listener that
        // cannot update drops the result.
        if (!listener.canUpdateUi()) return;
        if (status.equals("success")) {
            listener.onAuthorizeStartSuccess(transactionId);
        } else {
            listener.onAuthorizeStartError("Failed to start authorization");
        }
    }

    private void handleRemoteStartError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            listener.onAuthorizeStartError("authorization_error");
        } else {
            listener.onAuthorizeStartError("");
        }
    }

    /**
     * Only Status "success" counts as a stop; any other status or a parse failure is reported as
     * an error.
     */
    private void handleRemoteStopResponse(String response) {
        String status = "";
        if (context == null || listener == null || response == null) {
            return;
        }
        Log.d("HUBJECT_STOP", "postChargingAuthorizeRemoteStop: ");
        try {
            // Only the top-level Status string is read; the rest of the reply is ignored.
            status = new JSONObject(response).getString("Status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!listener.canUpdateUi()) return;
        if (status.equals("success")) {
            listener.onAuthorizeStopSuccess();
        } else {
            listener.onAuthorizeStopError("Failed to stop authorization");
        }
    }

    private void handleRemoteStopError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            listener.onAuthorizeStopError("authorization_error");
        } else {
            listener.onAuthorizeStopError("");
        }
    }

    /**
     * Only ResultCode "ok" counts as a start; any other value or a parse failure is reported as
     * an error.
     */
    private void handleControlStartResponse(String response) {
        String status = "";
        if (context == null || listener == null || response == null) {
            return;
        }
        Log.d("OCHP_CHARGING_START", "postChargingControlEvseStart: " + response);
        JSONObject resp = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            resp = new JSONObject(response);
            // Walks Body.ControlEvseResponse.Result, then an object ResultCode holding a string
            // also named ResultCode. Example:
            // {"Body":{"ControlEvseResponse":{"Result":{"ResultCode":{"ResultCode":"ok"}}}}} gives
            // onControlStartSuccess. A missing level throws, leaving status empty and taking the
            // error branch.
            result = resp.getJSONObject("Body").getJSONObject("ControlEvseResponse").getJSONObject("Result");
            status = result.getJSONObject("ResultCode").getString("ResultCode");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!listener.canUpdateUi()) return;
        if (status.equals("ok")) {
            listener.onControlStartSuccess();
        } else {
            listener.onControlStartError("Failed to start authorization");
        }

    }

    private void handleControlStartError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            listener.onControlStartError("authorization_error");
        } else {
            listener.onControlStartError("");
        }
    }

    /**
     * Only ResultCode "ok" counts as a stop; any other value or a parse failure is reported as an
     * error.
     */
    private void handleControlStopResponse(String response) {
        String code = "";
        if (context == null || listener == null || response == null) {
            return;
        }
        Log.d("OCHP_CHARGING_STOP", "postChargingControlEvseStop: " + response);
        JSONObject resp = new JSONObject();
        JSONObject result = new JSONObject();

        try {
            resp = new JSONObject(response);
            // The reply shape matches the start handler, since both requests go to the same
            // ControlEvse endpoint; only the callbacks differ.
            result = resp.getJSONObject("Body").getJSONObject("ControlEvseResponse").getJSONObject("Result");
            code = result.getJSONObject("ResultCode").getString("ResultCode");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!listener.canUpdateUi()) return;
        if (code.equals("ok")) {
            listener.onControlStopSuccess();
        } else {
            listener.onControlStopError("Failed to stop authorization");
        }
    }

    private void handleControlStopError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            listener.onControlStopError("authorization_error");
        } else {
            listener.onControlStopError("");
        }
    }

    /**
     * There are three outcomes. "ok" delivers DirectId, "failure" gives a specific message, and
     * anything else gives the generic retry message, including the empty status left by a parse
     * failure.
     */
    private void handleSelectEvseResponse(String response) {
        String status = "";
        String directId = "";
        if (context == null || listener == null || response == null) {
            return;
        }
        Log.d("OCHP_SELECTE_EVSE", "postChargingSelectEvse: " + response);
        JSONObject resp = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            resp = new JSONObject(response);
            body = resp.getJSONObject("Body").getJSONObject("SelectEvseResponse");
            // The code is read from ResultCodeField here, not from the ResultCode key that the
            // ControlEvse handlers use.
            status = body.getJSONObject("Result").getJSONObject("ResultCode").getString("ResultCodeField");
            // DirectId is read after the status, so a reply with "ok" but no DirectId keeps status
            // "ok" and calls onSelectEvseSuccess with an empty id.
            directId = body.getString("DirectId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!listener.canUpdateUi()) return;
        if (status.equals("ok")) {
            listener.onSelectEvseSuccess(directId);
        } else if (status.equals("failure")) {
            listener.onSelectEvseError("Failed to selected Evse");
        } else {
            listener.onSelectEvseError("Something went wrong. Please try again later.");
        }
    }

    private void handleSelectEvseError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            listener.onSelectEvseError("authorization_error");
        } else {
            listener.onSelectEvseError("");
        }
    }


    /**
     * stationGuid and evseId must be non-null, because isEmpty is called on them when Volley
     * builds the form body. An empty value leaves that field out of the form instead of sending it
     * blank.
     */
    public void authorizeRemoteStart(String stationGuid, String evseId) {

        if (listener != null && listener.canUpdateUi()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/Charging/AuthorizeRemoteStart";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleRemoteStartResponse,
                    this::handleRemoteStartError) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    if (!stationGuid.isEmpty()) {
                        params.put("StationGuid", stationGuid);
                    }
                    if (!evseId.isEmpty()) {
                        params.put("EvseId", evseId);
                    }
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    // The session token travels as the ASP_COOKIE cookie value rather than as a
                    // form field.
                    params.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                    return params;
                }
            };

            // With no retries and a zero backoff multiplier, a start command goes out once, so a
            // timeout surfaces as an error callback rather than a repeated command.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    context.getResources().getInteger(IntegerIds.timeout),
                    0,
                    0));
            BasicAuth.instance.add(context, jsonArrayRequest);

        }
    }

    /**
     * All three ids must be non-null, and any that are empty are left out of the form.
     * transactionGuid is sent under the form key TransactionId.
     */
    public void authorizeRemoteStop(String stationGuid, String evseId, String transactionGuid) {
        if (listener != null && listener.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/Charging/AuthorizeRemoteStop";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleRemoteStopResponse,
                    this::handleRemoteStopError) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    if (!stationGuid.isEmpty()) {
                        params.put("StationGuid", stationGuid);
                    }
                    if (!evseId.isEmpty()) {
                        params.put("EvseId", evseId);
                    }
                    if (!transactionGuid.isEmpty()) {
                        params.put("TransactionId", transactionGuid);
                    }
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
     * A non-null directId is required. If it is empty, the form goes out with no fields, because
     * Operation is added only together with DirectId.
     */
    public void controlEvseStart(String directId) {
        if (listener != null && listener.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/ochp/ControlEvse";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleControlStartResponse,
                    this::handleControlStartError) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    if (!directId.isEmpty()) {
                        params.put("DirectId", directId);
                        // The Operation value "start" here and "end" in controlEvseStop are the
                        // only difference between the two requests.
                        params.put("Operation","start");
                    }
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
     * Mirrors controlEvseStart against the same endpoint; an empty directId sends an empty form.
     */
    public void controlEvseStop(String directId) {
        if (listener != null && listener.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/ochp/ControlEvse";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleControlStopResponse,
                    this::handleControlStopError) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    if (!directId.isEmpty()) {
                        params.put("DirectId", directId);
                        params.put("Operation","end");
                    }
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
     * Sends MobileApplicationId and evseId only. The reply's DirectId comes back through
     * onSelectEvseSuccess.
     */
    public void selectEvse(String evseId) {
        if (listener != null && listener.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/ochp/SelectEvse";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleSelectEvseResponse,
                    this::handleSelectEvseError) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    if (!evseId.isEmpty()) {
                        params.put("EvseId", evseId);
                    }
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

    public void getChargingPoints(String stationGuid) {
        if (listener != null && listener.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/station/GetChargingPoints";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleChargingPointsResponse,
                    this::handleChargingPointsError) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    }
                    if (!stationGuid.isEmpty()) {
                        params.put("StationGuid", stationGuid);
                    }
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
            // The request is stored before it is queued, so a cancel can reach it right away. Only
            // the most recent load is tracked; an earlier load still in flight can no longer be
            // cancelled through this field.
            chargingPointsRequest = jsonArrayRequest;
            BasicAuth.instance.add(context, jsonArrayRequest);
        }
    }

    /**
     * Drops the pending charging point load, so its reply is not delivered.
     */
    public void cancelChargingPoints() {
        // Before the first getChargingPoints call the field is null, and this does nothing.
        if (chargingPointsRequest != null) chargingPointsRequest.cancel();
    }
}
