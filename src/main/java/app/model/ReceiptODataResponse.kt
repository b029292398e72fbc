/*
 * Wraps a receipt list found under the JSON key value, which may be null.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ReceiptODataResponse(
    @SerializedName("value")
    var value: MutableList<ReceiptDto>? = mutableListOf()
): Serializable
