/*
 * Retries a request that OkHttp's authenticator hook reports as failed, replacing its Cookie
 * header with a current access token; the TokenProvider refreshes the token only when no other
 * thread has already replaced it.
 */
package app.auth

import okhttp3.Response
import okhttp3.Route
import okhttp3.Authenticator
import okhttp3.Request
import android.annotation.SuppressLint
import android.util.Log

class AccessTokenAuthenticator(private val tokenProvider : TokenProvider) : Authenticator {

    @SuppressLint("LongLogTag")
    override fun authenticate(route: Route?, response: Response): Request? {
        val token = tokenProvider.getAccessToken()
        // Without a stored token nothing can be refreshed, and returning null makes OkHttp give up
        // and deliver the failed response.
        if(token == null){
            return null
        }

        // Comparing the token read before the lock with the one read inside it means only the
        // first of several concurrent failures refreshes; later threads see a changed token and
        // retry with it.
        synchronized(this){
            val newToken = tokenProvider.getAccessToken()
            val cookieHeader = response.request.header("Cookie")
            // Only requests that already carried a cookie are retried.
            if(cookieHeader == null) return null
            if(newToken == token){
                //token is the same, need to refresh
                val refreshedToken = tokenProvider.refreshAccessToken()
                if(refreshedToken == null) {
                    return null
                }
                Log.i("AccessTokenAuth", "Updated token")
                return response.request.newBuilder()
                    .removeHeader("Cookie")
                    .addHeader("Cookie", "ASP_COOKIE=" + refreshedToken)
                    .build()
            }
            Log.i("AccessTokenAuth", "New token different than the old token")
            return response.request.newBuilder()
                .removeHeader("Cookie")
                .addHeader("Cookie", "ASP_COOKIE=" + newToken)
                .build()
        }
    }

}
