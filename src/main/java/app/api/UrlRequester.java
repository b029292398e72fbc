/*
 * Performs a plain GET of the base URL resource plus a caller-given suffix and returns the body
 * string to a UrlRequestListener. The request sends no cookie or extra headers, makes one attempt
 * and is queued with the application context. Both success and failure go through the listener's
 * single onResult callback, and only while the listener is active.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import app.listeners.UrlRequestListener;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

import app.model.ApiResult;

public class UrlRequester {



    public static void requestWithSuffix(
            final Context context,
            final UrlRequestListener listener,
            String urlSuffix
    ) {
        if (!listener.isActive()) {
            return;
        }
        // The suffix is appended as given, with no separator added. A base without a trailing
        // slash and a suffix without a leading one therefore run together.
        String url = context.getResources().getString(StringIds.baseUrl) + urlSuffix;

       Request<String> request =
                new StringRequest(Request.Method.GET, url,
                        response -> deliverResponse(listener, response),
                        error -> deliverError(listener, error)) {

                };

        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f
        ));
       // The shared queue is given the application context, so the request holds no Activity
       // reference.
       BasicAuth.instance.add(context.getApplicationContext(), request);
    }

    /**
     * An exception thrown by the listener's own onResult is caught and delivered as a second call
     * with an error. One response can therefore reach the listener twice, first with data and then
     * with a failure.
     */
    private static void deliverResponse(
            UrlRequestListener listener,
            String response
    ) {
        if (listener.isActive()) {
            try {
               listener.onResult(response, null);
            } catch (Exception e) {
                listener.onResult(null, new ApiResult(null, e));
            }
        }
    }

    /**
     * Timeouts and HTTP errors reach the listener as an ApiResult wrapping the VolleyError.
     */
    private static void deliverError(UrlRequestListener listener, VolleyError exc) {
        if (listener.isActive()) {
            listener.onResult(null, new ApiResult(null, exc));
        }
    }
}
