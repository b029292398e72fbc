/*
 * Holds a reply's success value as text and its message, both possibly null.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SimpleResponse(
    @SerializedName("Success")
    val success: String? = null,
    @SerializedName("Message")
    val message: String? = null
): Serializable
