package app.auth

import C6.x_2
import android.content.Context
import t0.o_2
import u0.n_2

class VolleyQueueHolder {

    companion object {

        /**
         * One queue per process. It is built from the first context passed in, and later contexts
         * are ignored.
         */
        private var queue : o_2? = null

        private fun getOrCreateQueue(context : Context) : o_2 {
            if(queue == null) {
                val tokenProvider = AccessTokenProvider(context)

                val clientBuilder = x_2.a_2()
                // The authenticator is attached before the queue exists, so every request sent
                // through this queue can trigger a token refresh.
                clientBuilder.a(AccessTokenAuthenticator(tokenProvider))
                // Create queue here
                queue = n_2.c(context, VolleyHttpStack(clientBuilder))
            }
            return queue ?: throw UninitializedPropertyAccessException("volleyRequestQueue")
        }

        fun addRequest(context : Context, request : t0.n_2<*>) {
            val requestQueue = getOrCreateQueue(context)
            requestQueue.a(request)
        }
    }

}
