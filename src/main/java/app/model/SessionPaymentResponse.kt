/*
 * Holds a payment type and a success flag that stays false unless the JSON sets it.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SessionPaymentResponse(
    @SerializedName("PaymentType")
    val paymentType: String? = null,
    @SerializedName("Success")
    val success: Boolean = false,
): Serializable
