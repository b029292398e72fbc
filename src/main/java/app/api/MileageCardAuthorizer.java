/*
 * Asks the payment service to authorize a mileage card and drives the RefuelView from the answer.
 * The GET sends the session cookie. A reply whose Status is "success" opens the PIN entry with the
 * caller's PIN code. Other replies are shown as a non-error result, and empty bodies, bad JSON and
 * network failures show an error message from resources. An authentication failure sends the
 * context to the login screen.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.mileage.RefuelView;

import host.FragmentNavigator;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.BasicAuth;

public class MileageCardAuthorizer {

    private Context context;
    private RefuelView view;

    public MileageCardAuthorizer(RefuelView view, Context context) {
        this.context = context;
        this.view = view;
    }

    private String getAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }

    /**
     * posPinCode is not sent to the server; it only travels to the success handler for
     * openPinCode.
     */
    public void authorizeMileageCard(final int posPinCode) {

        if (!view.isReady()) {
            return;
        }
        String url = PaymentConfig.paymentMethod + "/api/controllers/filling/AuthorizeMileageCard";

       StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> handleAuthorizeResponse(posPinCode, response),
                this::handleAuthorizeError) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.timeoutMs),
                0, 0f));
        BasicAuth.instance.add(context, request);
    }


    private void handleAuthorizeResponse(final int posPinCode, String response) {
        // An empty body is shown as an error (the true flag) rather than parsed, since new
        // JSONObject("") would throw.
        if (response.equals("")) {
            if (!view.isReady()) {
                return;
            }
            view.showResult(context.getResources().getString(StringIds.emptyResponseMessage), true);
            return;
        }
        try {
            JSONObject object = new JSONObject(response);
            // A missing Status key throws JSONException and lands in the JSON error branch, the
            // same as malformed JSON.
            if (object.getString("Status").equals("success")) {
                if (view.isReady()) {
                    view.openPinCode(posPinCode);
                }
            } else {
                if (view.isReady()) {
                    // A non-success reply is shown as its raw JSON text with the flag false.
                    view.showResult(response, false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (!view.isReady()) {
                return;
            }
            view.showResult(context.getResources().getString(StringIds.jsonErrorMessage), true);
        }
    }

    private void handleAuthorizeError(VolleyError error) {
        // The login redirect runs even when the view is not ready, and the context must implement
        // FragmentNavigator for the cast to succeed.
        if (error instanceof AuthFailureError) {
            ((FragmentNavigator) context).showLogin();
            return;
        }
        if (!view.isReady()) {
            return;
        }
        view.showResult(context.getResources().getString(StringIds.networkErrorMessage), true);
    }


}
