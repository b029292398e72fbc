/*
 * Wraps a news list found under the JSON key value, which may be null.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NewsODataResponse(
    @SerializedName("value")
    var value: MutableList<NewsDto>? = mutableListOf()
): Serializable
