/*
 * Registers and removes this device's push token with the payment server and reports the reply to
 * a ResponseCallback. subscribeDevice POSTs the token with DeviceOS fixed to Android, and
 * unsubscribeDevice sends a bare GET. Both attach the stored access token as a cookie and allow a
 * single attempt. Gson parses replies into SimpleResponse, and the callback gets either that
 * object or an ApiResult wrapping the exception or VolleyError, only while isReady holds.
 */
package app.api;

import res.IntegerIds;

import callbacks.ResponseCallback;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import app.model.ApiException;
import app.model.ApiResult;
import app.model.SimpleResponse;

import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class DeviceSubscription {

        /**
         * A null parse result, which Gson gives for an empty body, is raised as an ApiException.
         * It then reaches the catch and is delivered as an error, just like malformed JSON.
         */
        private static void onSubscribeResponse(ResponseCallback callback, String response) {
            if (callback.isReady()) {
                try {
                    SimpleResponse result = new Gson().fromJson(response, SimpleResponse.class);
                    if (result == null) {
                        throw new ApiException("Could not parse response");
                    }
                    callback.deliver(result, null);
                } catch (Exception ex) {
                    callback.deliver(null, new ApiResult(null, ex));
                }
            }
        }

        /**
         * Auth failures are not singled out: every VolleyError goes to the callback wrapped in an
         * ApiResult with no response.
         */
        private static void onSubscribeError(ResponseCallback callback, VolleyError error) {
            if (callback.isReady()) {
                callback.deliver(null, new ApiResult(null, error));
            }
        }

        /**
         * Handled the same way as onSubscribeResponse, so exactly one of the SimpleResponse or the
         * ApiResult is non-null when deliver is called.
         */
        private static void onUnsubscribeResponse(ResponseCallback callback, String response) {
            if (callback.isReady()) {
                try {
                    SimpleResponse result = new Gson().fromJson(response, SimpleResponse.class);
                    if (result == null) {
                        throw new ApiException("Could not parse response");
                    }
                    callback.deliver(result, null);
                } catch (Exception ex) {
                    callback.deliver(null, new ApiResult(null, ex));
                }
            }
        }

        /**
         * Any network or HTTP error from the unsubscribe request is passed on wrapped, with no
         * login redirect.
         */
        private static void onUnsubscribeError(ResponseCallback callback, VolleyError error) {
            if (callback.isReady()) {
                callback.deliver(null, new ApiResult(null, error));
            }
        }

        public static void subscribeDevice(final Context context, final String token, final ResponseCallback callback) {
            // Nothing is queued when the callback is not ready, and no callback follows in that
            // case.
            if (callback.isReady()) {
                String url = PaymentConfig.paymentMethod + "/api/device/Subscribe";
                // A POST sends the parameters from getParams as the body; the lambdas only
                // forward, so the callback check happens again when the answer arrives.
                StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, response -> onSubscribeResponse(callback, response), error -> onSubscribeError(callback, error)) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("DeviceToken", token);
                        params.put("DeviceOS", "Android");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The token is read from preferences when Volley builds the headers, not
                        // when subscribeDevice is called.
                        String accessToken = PrefsUtils.getStringPref(context, "access_token");
                        params.put("Cookie", "ASP_COOKIE=" + accessToken);
                        return params;
                    }
                };

                // Zero retries with a zero backoff multiplier, so a timeout after requestTimeoutMs
                // ends in onSubscribeError.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
                BasicAuth.instance.add(context, jsonObjectRequest);
            }
        }

        /**
         * A GET carries no parameters; the session cookie is the only thing that identifies
         * which device is dropped.
         */
        public static void unsubscribeDevice(final Context context, final ResponseCallback callback) {
            if (callback.isReady()) {
                String url = PaymentConfig.paymentMethod + "/api/device/Unsubscribe";
                StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, url, response -> onUnsubscribeResponse(callback, response), error -> onUnsubscribeError(callback, error)) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        String accessToken = PrefsUtils.getStringPref(context, "access_token");
                        params.put("Cookie", "ASP_COOKIE=" + accessToken);
                        return params;
                    }
                };
                // One attempt only, and a timeout is delivered through onUnsubscribeError.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
                BasicAuth.instance.add(context, jsonObjectRequest);
            }
        }
}
