/*
 * Carries one news message read from JSON by Gson; the key MessageText lands in messageHtml.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * IsActive is the only nullable field, so a missing key leaves it null while other fields expect
 * values.
 */
data class NewsDto(
    @SerializedName("Guid")
    var guid: String,
    @SerializedName("UserGuid")
    var userGuid: String,
    @SerializedName("MessageType")
    var messageType: String,
    @SerializedName("HeaderText")
    var headerText: String,
    @SerializedName("MessageText")
    var messageHtml: String,
    @SerializedName("StartDate")
    var startDate: String,
    @SerializedName("EndDate")
    var endDate: String,
    @SerializedName("IsActive")
    var isActive: Boolean?
): Serializable
