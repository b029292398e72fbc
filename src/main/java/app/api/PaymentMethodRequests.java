/*
 * Fetches the session payment method with an authenticated GET and passes the result to a
 * PaymentMethodListener through a single callback. That callback gets either a parsed
 * SessionPaymentResponse or an ApiResult wrapping the error. The static methods keep no state, and
 * the listener's canUpdateUi() is checked both before sending and on each reply.
 */
package app.api;

import res.IntegerIds;

import android.content.Context;

import app.payment.PaymentMethodListener;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import app.model.ApiException;
import app.model.ApiResult;
import app.model.SessionPaymentResponse;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class PaymentMethodRequests {

    public static void changePaymentMethod(Context context, PaymentMethodListener listener) {
        if (listener.canUpdateUi()) {

            String url = PaymentConfig.paymentMethod + "/api/controllers/account/ChangePaymentMethod";
            // A GET with no parameters, where the user is identified through the ASP_COOKIE header
            // set below.
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.GET, url,
                    response -> handlePaymentResponse(listener, response),
                    error -> handlePaymentError(listener, error)) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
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
     * Gson maps the body onto SessionPaymentResponse. A null result, which Gson returns for an
     * empty body, is turned into an ApiException so it takes the same path as a parse exception.
     * In every call exactly one of the two callback arguments is non-null.
     */
    private static void handlePaymentResponse(PaymentMethodListener listener, String response) {
        if (listener.canUpdateUi()) {
            try {
                Gson gson = new Gson();
                SessionPaymentResponse sr = gson.fromJson(response, SessionPaymentResponse.class);

                if (sr != null) {
                    listener.onPaymentMethodResult(sr, null);
                } else throw new ApiException("Could not parse change session payment response");

            } catch (Exception e) {
                listener.onPaymentMethodResult(null, new ApiResult(null, e));
            }
        }
    }

    /**
     * The Volley error itself is wrapped in ApiResult, so the listener can inspect it.
     */
    private static void handlePaymentError(PaymentMethodListener listener, VolleyError error) {
        if (listener.canUpdateUi()) {
            listener.onPaymentMethodResult(null, new ApiResult(null, error));
        }
    }
}
