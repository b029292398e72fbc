/*
 * Holds one process-wide Volley queue whose requests travel through OkHttp with the token
 * authenticator attached; the first addRequest call creates it from that call's context.
 */
package app.auth

import okhttp3.OkHttpClient
import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleyQueueHolder {

    companion object {

        private var queue : RequestQueue? = null

        private fun getOrCreateQueue(context : Context) : RequestQueue {
            if(queue == null) {
                // Later calls reuse the queue and ignore their context, so the provider keeps the
                // first caller's context.
                val tokenProvider = AccessTokenProvider(context)

                val clientBuilder = OkHttpClient.Builder()
                clientBuilder.authenticator(AccessTokenAuthenticator(tokenProvider))
                // Create queue here
                queue = Volley.newRequestQueue(context, VolleyHttpStack(clientBuilder))
            }
            return queue ?: throw UninitializedPropertyAccessException("volleyRequestQueue")
        }

        fun addRequest(context : Context, request : com.android.volley.Request<*>) {
            val requestQueue = getOrCreateQueue(context)
            requestQueue.add(request)
        }
    }

}
