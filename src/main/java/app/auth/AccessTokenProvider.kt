/*
 * Keeps the access and refresh tokens in preferences and renews the access token by posting the
 * refresh token to the login endpoint with Volley. refreshAccessToken blocks on a RequestFuture
 * until the reply arrives, parses it with Gson into a UserSession and stores the new tokens.
 * RefreshTokenRequest supplies the form fields and the Basic Authorization header. Because the
 * future waits for Volley's delivery, the refresh has to run off the thread that Volley delivers
 * responses on.
 */
package app.auth

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import app.helpers.PaymentConfig
import app.helpers.PrefsUtils
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import app.network.BasicAuth
import app.model.UserSession
import java.util.concurrent.ExecutionException

class AccessTokenProvider(private val context: Context) : TokenProvider {

    override fun getAccessToken(): String? {
        return PrefsUtils.getStringPref(context, "access_token")
    }

    override fun refreshAccessToken(): String? {

        val refreshToken = PrefsUtils.getStringPref(context, "refresh_token")
        // The future is both success and error listener, so get() either returns the body or
        // throws ExecutionException wrapping the Volley error.
        val future = RequestFuture.newFuture<String>()

        val baseUrl = PaymentConfig.paymentMethod
        val url = "$baseUrl/api/controllers/account/login"

        val request = RefreshTokenRequest(url, future,
            "Basic ${BasicAuth.instance.getToken(context)}", refreshToken, this)

        // This queue uses Volley's default stack, not the OkHttp client, so the refresh call does
        // not pass through AccessTokenAuthenticator.
        val requestQueue = Volley.newRequestQueue(context)
        requestQueue.add(request)

        try{
            //Get next access token
            val response = future.get()
            val userSession = Gson().fromJson<UserSession>(response, UserSession::class.java)
            PrefsUtils.putStringPref(context, "access_token", userSession.accessToken)
            // A refresh token is stored only when the reply contains one; otherwise the old one is
            // kept.
            userSession.refreshToken?.let { token ->
                PrefsUtils.putStringPref(context, "refresh_token", token)
            }
            return userSession.accessToken
        }catch (ex : ExecutionException){
            Log.e("AcessTokenProvider", "The token could not be refreshed", ex)
            return null
        }
    }

    // POST request that exchanges the refresh token for a new session
    class RefreshTokenRequest(
        url: String,
        listener: RequestFuture<String>,
        private val authorizationHeader: String,
        private val refreshToken: String?,
        private val provider : AccessTokenProvider
    ) : StringRequest(
        Request.Method.POST, url, listener, listener
    ) {

        @SuppressLint("HardwareIds")
        override fun getParams(): Map<String, String?>? {
            // Volley form-encodes these pairs into the POST body; the device field is read from
            // Settings.Secure.ANDROID_ID through the provider's context.
            return mapOf(
                "GrantType" to "refresh_token",
                "RefreshToken" to refreshToken,
                "DeviceIMEI" to Settings.Secure.getString(
                    provider.context.contentResolver, Settings.Secure.ANDROID_ID)
            )
        }

        /**
         * Authorization is the only header this request adds; Volley's default would return an
         * empty map.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["Authorization"] = authorizationHeader
            return headers
        }
    }

}
