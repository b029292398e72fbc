/*
 * Tracks an indoor payment for a PaymentStatusView. fetchIndoorStatus posts a transaction match
 * code and forwards the server's status text, and abortTransaction asks the server to cancel the
 * current transaction. Both requests carry the stored access token as a cookie and make a single
 * attempt. An auth failure on either one stops the view's polling and opens the login screen.
 */
package app.api;

import res.IntegerIds;

import android.content.Context;

import app.qrcode.PaymentStatusView;

import java.util.HashMap;
import java.util.Map;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

import host.FragmentNavigator;

public class IndoorApi {

    private PaymentStatusView view;
    private Context context;

    public IndoorApi(PaymentStatusView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String readAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }

    /**
     * The abort reply is discarded; only its errors are examined, in onAbortError.
     */
    private static void ignoreResponse(String response) {

    }

    private void onAbortError(VolleyError error) {
        // Non-auth errors from the abort are dropped, and nothing happens when the view is null or
        // not ready.
        if (view != null && view.isReady()) {
            if (error instanceof AuthFailureError) {
                view.stopPolling();
                ((FragmentNavigator) context).showLogin();
            }
        }
    }
    private void onStatusResponse(String response) {
        // The literal body "null" is skipped, and other bodies reach the view unparsed.
        if (!response.equals("null") && view.isReady()) {
            view.onStatusReceived(response);
        }
    }

    private void onStatusError(VolleyError error) {
        // Runs without a readiness check, so the view must be non-null here. Errors other than
        // auth failures are ignored.
        if (error instanceof AuthFailureError) {
            view.stopPolling();
            ((FragmentNavigator) context).showLogin();
        }
    }

    /**
     * Sent with no readiness check, to the same abort endpoint that FillingApi uses.
     */
    public void abortTransaction() {
        String url = PaymentConfig.paymentMethod + "/api/controllers/filling/AbortTransaction";
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, response -> ignoreResponse(response), error -> onAbortError(error)) {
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

    public void fetchIndoorStatus(String transactionMatchCode) {
        // A view that is not ready stops this poll from being queued.
        if (view.isReady()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/filling/IndoorStatus";
            StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, response -> onStatusResponse(response), error -> onStatusError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("TransactionMatchCode", transactionMatchCode);
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            // Polls use statusTimeoutMs and no retries.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.statusTimeoutMs),0, 0));
            BasicAuth.instance.add(context, jsonRequest);
        }
    }
}
