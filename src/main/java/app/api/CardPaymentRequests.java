/*
 * Wraps the payment service's card and alias endpoints as static calls that each report back to a
 * CardListView. Every public method first checks that the listener is active. It then builds a
 * Volley StringRequest against PaymentConfig.paymentMethod plus a fixed path and sends the stored
 * "access_token" as an ASP_COOKIE cookie. It gives the request a single attempt, with the timeout
 * taken from resources, and hands it to the shared BasicAuth queue. The response is parsed with
 * Gson into SimpleResponse, RedirectResponse or CardList. Exactly one listener callback gets
 * either the parsed object or an ApiResult carrying the exception. Activity is checked again on
 * delivery, because the listener can go inactive while the request is in flight.
 */
package app.api;

import res.IntegerIds;

import app.cards.CardListView;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.ApiException;
import app.model.ApiResult;
import app.model.CardList;
import app.model.RedirectResponse;
import app.model.SimpleResponse;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import typetoken.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.network.BasicAuth;

public class CardPaymentRequests {

    /**
     * Posts a card token so the server records it as an alias, optionally marked as the default
     * card; the outcome arrives later through onCardUpdated.
     */
    public static void assertAlias(
            final Context context,
            final CardListView listener,
            String cardToken,
            boolean isDefault) {
        // An inactive listener means nothing is sent at all, so no callback will follow either.
        if (!listener.isActive()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/payment/AliasAssertInsert";

       // The anonymous subclass supplies both the form body and the cookie. Volley calls these
       // overrides when it builds the request, so the token is read from preferences at send time
       // rather than when assertAlias is called.
       StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> handleAssertResponse(listener, response),
                    error -> handleAssertError(listener, error)) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("Token", cardToken);
                    // The flag travels as the text "true" or "false", since form parameters are
                    // strings.
                    map.put("IsDefault", String.valueOf(isDefault));
                    return map;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
                    return headers;
                }



            };

        // DefaultRetryPolicy with zero retries and a zero backoff multiplier makes exactly one
        // attempt, which times out after the resource value in milliseconds.
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f));

        BasicAuth.instance
                .add(context, request);

    }

    /**
     * Gson failures and a null parse both end in the catch block, so the listener always receives
     * exactly one of a response or an error.
     */
    private static void handleAssertResponse(CardListView listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            SimpleResponse simpleResponse = new Gson()
                    .fromJson(response, SimpleResponse.class);

            // Gson returns null for an empty body, so an empty reply is turned into an
            // ApiException here rather than passed on as a success.
            if (simpleResponse == null) {
                throw new ApiException("Could not parse alias assert insert response");
            }

            listener.onCardUpdated(simpleResponse, null);

        } catch (Exception exc) {
            listener.onCardUpdated(null, new ApiResult(null, exc));
        }

    }

    /**
     * Transport failures, including timeouts and non-2xx statuses, are wrapped unchanged as the
     * ApiResult cause.
     */
    private static void handleAssertError(CardListView listener, VolleyError error) {
        if (!listener.isActive()) {
            return;
        }

        listener.onCardUpdated(null, new ApiResult(null, error));
    }


    /**
     * Removes a saved card alias by posting its alias string; the result is reported through
     * onCardAdded, not onCardUpdated.
     */
    public static void deleteAlias(
            final Context context,
            final CardListView listener,
            String cardAlias) {

        if (!listener.isActive()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/payment/AliasDelete";

       StringRequest request =
                new StringRequest(Request.Method.POST, url,
                        response -> handleDeleteResponse(listener, response),
                        error -> handleDeleteError(listener, error)) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("CardAlias", cardAlias);
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
                        return headers;
                    }

                };
        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f
        ));
        BasicAuth.instance.add(context, request);

    }

    /**
     * Success is judged by the success field being exactly "success". Any other value calls
     * onCardAdded with an empty ApiResult, which carries no exception.
     */
    private static void handleDeleteResponse(CardListView listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            SimpleResponse simpleResponse = new Gson()
                    .fromJson(response, SimpleResponse.class);

            // Unlike the other handlers, there is no null check here. An empty body makes
            // simpleResponse null, so getSuccess throws NullPointerException and the catch reports
            // it as an error.
            boolean success = "success".equals(simpleResponse.getSuccess());
            if (success) {
                listener.onCardAdded(null);
            } else {
                listener.onCardAdded(new ApiResult());
            }
        } catch (Exception exc) {
            listener.onCardAdded(new ApiResult(null, exc));
        }
    }

    private static void handleDeleteError(CardListView listener, VolleyError error) {
        if (!listener.isActive()) {
            return;
        }

        listener.onCardAdded(new ApiResult(null, error));
    }

    /**
     * Loads the user's saved cards with a GET that sends only the cookie, so getParams is not
     * overridden.
     */
    public static void fetchCards(
            final Context context,
            final CardListView listener) {
        if (!listener.isActive()) {
            return;
        }


        String url = PaymentConfig.paymentMethod + "/api/controllers/card/GetCardsForUser";

      Request<String> request =
                new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!listener.isActive()) {
                                    return;
                                }

                                try {
                                    // Parsed failures and successes go to onCardsLoaded, but the
                                    // error listener below reports through onCardListUpdated
                                    // instead, so a caller must handle both callbacks.
                                    Type type = new TypeToken<CardList>(){}.getType();
                                    CardList cardList = new Gson().fromJson(response, type);
                                    if (cardList == null) {
                                        throw new ApiException("Could not parse cards list");
                                    }

                                    listener.onCardsLoaded(cardList, null);

                                } catch (Exception exc) {
                                    listener.onCardsLoaded(null, new ApiResult(null, exc));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!listener.isActive()) {
                                    return;
                                }

                                listener.onCardListUpdated(null, new ApiResult(null, error));
                            }
                        }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
                        return headers;
                    }

                };
        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f
        ));
       // Unlike the other methods here, this request is queued with the application context.
       BasicAuth.instance.add(context.getApplicationContext(), request);
    }

    /**
     * Starts adding a new card. The POST has no body, and the server's answer is parsed as a
     * RedirectResponse that the listener receives through onAliasInserted.
     */
    public static void insertAlias(
            final Context context,
            final CardListView listener
    ) {
        if (!listener.isActive()) {
            return;
        }
        String url = PaymentConfig.paymentMethod + "/api/payment/AliasInsert";

       StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> handleInsertResponse(listener, response),
                    error -> handleInsertError(listener, error)) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
                    return headers;
                }

            };

        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f));
        BasicAuth.instance
                .add(context, request);
    }

    private static void handleInsertResponse(CardListView listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            RedirectResponse rdResponse = new Gson()
                    .fromJson(response, RedirectResponse.class);
            if (rdResponse == null) {
                throw new ApiException("Could not parse alias insert response");
            }

            listener.onAliasInserted(rdResponse, null);

        } catch (Exception exc) {
            listener.onAliasInserted(null, new ApiResult(null, exc));
        }
    }

    private static void handleInsertError(CardListView listener, VolleyError error) {
        if (!listener.isActive()) {
            return;
        }

        listener.onAliasInserted(null, new ApiResult(null, error));
    }

    /**
     * Marks an existing alias as the default by posting its alias string; both outcomes are
     * reported through onCardDeleted.
     */
    public static void setDefaultAlias(final Context context, CardListView listener, String cardAlias) {
        if (!listener.isActive()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/payment/AliasDefault";

      StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> handleDefaultAliasResponse(listener, response),
                    error -> handleDefaultAliasError(listener, error)) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("CardAlias", cardAlias);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
                    return headers;
                }


            };

        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeoutMs),
                0, 0f
        ));
        BasicAuth.instance.add(context, request);

    }

    /**
     * Follows the same null and exception handling as handleAssertResponse, only with
     * onCardDeleted as the single callback.
     */
    private static void handleDefaultAliasResponse(
            CardListView listener, String response
    ) {
        if (!listener.isActive()) {
            return;
        }

        try {
            SimpleResponse simpleResponse = new Gson()
                    .fromJson(response, SimpleResponse.class);
            if (simpleResponse == null) {
                throw new ApiException("Could not parse set default alias response");
            }

            listener.onCardDeleted(simpleResponse, null);

        } catch (Exception exc) {
            listener.onCardDeleted(null, new ApiResult(null, exc));
        }
    }

    private static void handleDefaultAliasError(
            CardListView listener, VolleyError error
    ) {
        if (!listener.isActive()) {
            return;
        }

        listener.onCardDeleted(null, new ApiResult(null, error));
    }

    /**
     * Sets the default card by its model identifier, sent as ModelGuid, against the card
     * controller rather than the alias endpoints; results go to onDefaultCardSet.
     */
    public static void setCardDefault(final Context context, final CardListView listenr, String guid) {
        if (!listenr.isActive()) {
            return;
        }
        String url = PaymentConfig.paymentMethod + "/api/controllers/card/SetCardDefault";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> handleSetCardDefaultResponse(listenr, response),
                error -> handleSetCardDefaultError(listenr, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ModelGuid", guid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
                return headers;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f));
        BasicAuth.instance.add(context, request);

    }

    private static void handleSetCardDefaultError(CardListView listener, VolleyError error) {
        if (!listener.isActive()) {
            return;
        }

        listener.onDefaultCardSet(null, new ApiResult(null, error));
    }

    /**
     * A null parse raises an ApiException whose message names the set-default-alias call, so error
     * text alone cannot tell this call apart from setDefaultAlias.
     */
    private static void handleSetCardDefaultResponse(CardListView listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            SimpleResponse simpleResponse = new Gson()
                    .fromJson(response, SimpleResponse.class);
            if (simpleResponse == null) {
                throw new ApiException("Could not parse set default alias response");
            }
            listener.onDefaultCardSet(simpleResponse, null);
        } catch (Exception exc) {
            listener.onDefaultCardSet(null, new ApiResult(null, exc));
        }
    }


}
