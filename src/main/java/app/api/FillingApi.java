/*
 * Controls a running fill on behalf of a RefuelStatusListener. abortTransaction asks the server to
 * stop the current transaction, and fetchFillingStatus posts a model GUID to get its fill status.
 * The replies come back through Volley to private handlers. These report errors, forward the raw
 * status text or, on an auth failure, stop polling on the listener and open the login screen.
 */
package app.api;

import res.IntegerIds;

import android.content.Context;

import app.refuel.RefuelStatusListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.ErrorMessages;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

import host.FragmentNavigator;

public class FillingApi {

    private RefuelStatusListener view;
    private Context context;

    public FillingApi(RefuelStatusListener view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String readAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }

    /**
     * Only a "failure" status is reported, with its numeric Code turned into text by
     * ErrorMessages; any other status is ignored. A reply that is not JSON, or that lacks Status
     * or Code, falls to the catch and reports the message for code -999.
     */
    private void onAbortResponse(String response) {
        if (view != null && view.isAttached()) {
            try {
                JSONObject responseObject = new JSONObject(response);
                String responseCode = responseObject.getString("Status");
                if (responseCode.equals("failure")) {
                    int status = responseObject.getInt("Code");
                    String errorMessage = ErrorMessages.getErrorMessage(status, context);
                    view.onErrorReceived(errorMessage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                String errorMessage = ErrorMessages.getErrorMessage(-999, context);
                view.onErrorReceived(errorMessage);
            }
        }
    }

    private void onAbortError(VolleyError error) {
        if (view != null && view.isAttached()) {
            // On an auth failure, polling is stopped on the listener before the login screen
            // opens. Other errors call onErrorReceived with null instead of a message.
            if (error instanceof AuthFailureError) {
                view.stopPolling();
                ((FragmentNavigator) context).showLogin();
            } else {
                view.onErrorReceived(null);
            }
        }
    }

    private void onStatusResponse(String response) {
        // A body of the literal text "null" is skipped, and any other body is forwarded unparsed.
        if (!response.equals("null") && view.isAttached()) {
            view.onStatusReceived(response);
        }
    }

    private void onStatusError(VolleyError error) {
        // Only auth failures act here. Timeouts and other errors are dropped without telling the
        // listener.
        if (error instanceof AuthFailureError) {
            view.stopPolling();
            ((FragmentNavigator)context).showLogin();
        }
    }

    /**
     * Unlike fetchFillingStatus, this sends without checking whether the listener is attached;
     * that check happens in the handlers.
     */
    public void abortTransaction() {
        String url = PaymentConfig.paymentMethod + "/api/controllers/filling/AbortTransaction";
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, response -> onAbortResponse(response), error -> onAbortError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                return params;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs),0,0));
        BasicAuth.instance.add(context, jsonRequest);
    }

    public void fetchFillingStatus(String guid) {
        if (view.isAttached()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/filling/FillingStatus";
            StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, response -> onStatusResponse(response), error -> onStatusError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ModelGuid", guid);
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            // Status polls use statusTimeoutMs rather than requestTimeoutMs, with no retries.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.statusTimeoutMs),0,0));
            BasicAuth.instance.add(context, jsonRequest);
        }
    }
}
