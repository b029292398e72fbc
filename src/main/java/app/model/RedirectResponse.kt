/*
 * Holds a server reply with its success flag as text, a message, a token and a redirect URL, any
 * of which may be null.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RedirectResponse(
    @SerializedName("Success")
    val success: String? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("Token")
    val token: String? = null,
    @SerializedName("RedirectUrl")
    val redirectUrl: String? = null
): Serializable
