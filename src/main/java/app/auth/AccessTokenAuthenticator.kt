package app.auth

import C6.B_2
import C6.D_2
import C6.b_2
import C6.z_2
import android.annotation.SuppressLint
import android.util.Log

class AccessTokenAuthenticator(private val tokenProvider : TokenProvider) : b_2 {

    @SuppressLint("LongLogTag")
    override fun a(route: D_2?, response: B_2): z_2? {
        // Without a stored access token there is nothing to refresh, so the failed response is
        // returned without a retry.
        val token = tokenProvider.getAccessToken()
        if(token == null){
            return null
        }

        // The lock lets only one failing request refresh at a time. The token is read again inside
        // it so later waiters reuse a token another thread already refreshed.
        synchronized(this){
            val newToken = tokenProvider.getAccessToken()
            val cookieHeader = response.O().d("Cookie")
            // Requests sent without a Cookie header are never retried.
            if(cookieHeader == null) return null
            // An unchanged token means no other thread refreshed it, so this thread does.
            if(newToken == token){
                //token is the same, need to refresh
                val refreshedToken = tokenProvider.refreshAccessToken()
                if(refreshedToken == null) {
                    return null
                }
                Log.i("AccessTokenAuth", "Updated token")
                return response.O().i()
                    .n("Cookie")
                    .a("Cookie", "ASP_COOKIE=" + refreshedToken)
                    .b()
            }
            // Another thread refreshed while this one waited, so the retry uses that token.
            Log.i("AccessTokenAuth", "New token different than the old token")
            return response.O().i()
                .n("Cookie")
                .a("Cookie", "ASP_COOKIE=" + newToken)
                .b()
        }
    }

}
