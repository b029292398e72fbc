/*
 * Carries one receipt record read from JSON by Gson.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ReceiptDto(
    @SerializedName("Guid")
    var guid: String,
    @SerializedName("UserId")
    var userId: String,
    @SerializedName("StartDateTime")
    var startDateTime: String,
    @SerializedName("EndDateTime")
    var endDateTime: String,
    @SerializedName("Status")
    var status: String,
    @SerializedName("Receipt")
    var receipt: String,

    var isSelected: Boolean = false
): Serializable
