package app.network;

import android.content.Context;

import com.android.volley.Request;

import app.auth.VolleyQueueHolder;

import res.StringIds;

/**
 * The app's request queue and client credential. Every request goes to the shared queue of
 * VolleyQueueHolder, whose OkHttp stack refreshes an expired access token; the Basic credential
 * sent with login and token refresh is the basicAuthToken setting.
 */
public final class BasicAuth {

    /**
     * The single instance. The private constructor allows no other.
     */
    public static final BasicAuth instance = new BasicAuth();

    private BasicAuth() {
    }

    public void add(Context context, Request<?> request) {
        // Every request goes through the shared queue.
        VolleyQueueHolder.Companion.addRequest(context, request);
    }

    /**
     * The credential as it follows "Basic " in the Authorization header.
     */
    public String getToken(Context context) {
        // Read from the basicAuthToken string resource on each call.
        return context.getString(StringIds.basicAuthToken);
    }
}
