/*
 * Sends a fuel authorization for a PIN, an optional mileage and a product to one of two payment
 * endpoints, then turns the reply into calls on a RefuelEvents view. authorize builds a POST that
 * carries the stored access token as a cookie and queues it through the shared BasicAuth instance.
 * Volley later calls onAuthorizeResponse or onAuthorizeError. isReady is checked before sending
 * and again before each view callback, so a view that is no longer ready gets nothing.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import android.content.Context;

import app.pincode.RefuelEvents;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

import host.FragmentNavigator;

public class AuthorizeApi {

    /**
     * Checked with isReady before each request is queued and before each result is delivered.
     */
    private RefuelEvents view;
    private Context context;

    public AuthorizeApi(RefuelEvents view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * The token is read each time the headers are built, so a token saved after construction is
     * still used.
     */
    private String readAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }

    /**
     * There are four outcomes. A success status gives onTransactionStarted with the
     * TransactionGuid. Any other Status passes the raw reply with false. Unparseable JSON or a
     * missing Status gives the authorizeFailed text with true. An empty body gives the
     * emptyResponse text with true. Messages built here are flagged true and server text is
     * flagged false.
     */
    private void onAuthorizeResponse(String response) {
        if (!response.equals("")) {
            try {
                JSONObject responseObject = new JSONObject(response);
                String status = responseObject.get("Status").toString();
                if (status.equals("success")) {
                    // TransactionGuid is read only for a success, so a failure reply without it
                    // still passes the server response on.
                    String transactionId = responseObject.get("TransactionGuid").toString();
                    if (view.isReady()) {
                        view.onTransactionStarted(transactionId, true);
                    }
                } else {
                    if (view.isReady()) {
                        view.onTransactionResult(response, false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (!view.isReady()) {
                    return;
                }
                String errorMessage = context.getResources().getString(StringIds.authorizeFailed);
                view.onTransactionResult(errorMessage, true);
            }
        } else {
            if (!view.isReady()) {
                return;
            }
            String errorMessage = context.getResources().getString(StringIds.emptyResponse);
            view.onTransactionResult(errorMessage, true);
        }
    }

    private void onAuthorizeError(VolleyError error) {
        // An auth failure opens the login screen even when the view is not ready. context must
        // implement FragmentNavigator, or the cast throws ClassCastException.
        if (error instanceof AuthFailureError) {
            ((FragmentNavigator)context).showLogin();
        } else {
            if (view.isReady()) {
                String errorMessage = context.getResources().getString(StringIds.requestFailed);
                view.onTransactionResult(errorMessage, true);
            }
        }
    }

    public void authorize(String pin, int mileage, boolean isIndoor, String productGuid) {
        if (view.isReady()) {
            // isIndoor true posts to AuthorizeIndoor and false posts to AuthorizeCard, both under
            // PaymentConfig.paymentMethod.
            String url = PaymentConfig.paymentMethod + (isIndoor ? "/api/controllers/filling/AuthorizeIndoor" : "/api/controllers/filling/AuthorizeCard");
            StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, response -> onAuthorizeResponse(response), error -> onAuthorizeError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // A null pin or a mileage of -999 leaves that key out of the form, while
                    // ProductGuid is always sent. For example, pin "1234" with mileage -999 sends
                    // only PIN and ProductGuid.
                    if (pin != null) {
                        params.put("PIN", pin);
                    }
                    if (mileage != -999) {
                        params.put("Mileage", String.valueOf(mileage));
                    }
                    params.put("ProductGuid", productGuid);
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };
            // Zero retries and a zero backoff multiplier mean one attempt, bounded by the
            // requestTimeoutMs resource.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs),0,0));
            BasicAuth.instance.add(context, jsonRequest);
        }
    }
}
