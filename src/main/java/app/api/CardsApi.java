/*
 * Fetches the signed-in user's payment cards with a GET and hands them to a CardsCallback, either
 * as a list or as an ApiResult error. fetchUserCards queues the request only when the callback is
 * ready, and both result paths check readiness again before delivering.
 */
package app.api;

import res.IntegerIds;

import callbacks.CardsCallback;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import app.model.ApiException;
import app.model.ApiResult;
import app.model.PaymentCard;

import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class CardsApi {

    public static void fetchUserCards(final Context context, final CardsCallback callback) {
        if (callback.isReady()) {
            String url = PaymentConfig.paymentMethod + "/api/controllers/user/GetUserCards";
            // A GET sends no parameters; the session cookie alone selects whose cards come
            // back.
            StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, response -> onCardsResponse(callback, response), error -> onCardsError(callback, error)) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    String accessToken = PrefsUtils.getStringPref(context, "access_token");
                    params.put("Cookie", "ASP_COOKIE=" + accessToken);
                    return params;
                }
            };
            // No retries, so there is a single attempt bounded by requestTimeoutMs.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.requestTimeoutMs), 0, 0));
            BasicAuth.instance.add(context, jsonRequest);
        }
    }

    /**
     * Gson parses the body into ArrayList<PaymentCard> through CardListType. A null result, which
     * Gson returns for empty input, is raised as an ApiException. Any exception from parsing is
     * caught, so the callback gets exactly one of the list or an ApiResult wrapping the cause.
     */
    private static void onCardsResponse(CardsCallback callback, String response) {
        if (callback.isReady()) {
            try {
                Type type = new CardListType().getType();
                ArrayList<PaymentCard> result = new Gson().fromJson(response, type);
                if (result == null) {
                    throw new ApiException("Could not parse cards list");
                }
                callback.deliverCards(result, null);
            } catch (Exception ex) {
                callback.deliverCards(null, new ApiResult(null, ex));
            }
        }
    }

    /**
     * Every VolleyError is wrapped the same way, including an auth failure, and no login screen is
     * opened here.
     */
    private static void onCardsError(CardsCallback callback, VolleyError error) {
        if (callback.isReady()) {
            callback.deliverCards(null, new ApiResult(null, error));
        }
    }
}
