/*
 * Describes one stored payment card as Gson maps it from JSON. Every field defaults to null except
 * isDefault, which defaults to false. Value equality covers the thirteen constructor fields.
 * isPending, a body property, is left out of equals, hashCode and toString, so two cards that
 * differ only in pending state compare equal and hash alike.
 */
package app.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FleetCard(
    @SerializedName("guid") val guid: String? = null,
    @SerializedName("AliasId") val aliasId: String? = null,
    @SerializedName("Lifetime") val lifetime: Long? = null,
    @SerializedName("PaymentMethod") val paymentMethod: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("DisplayText") val displayText: String? = null,
    @SerializedName("MaskedNumber") val maskedNumber: String? = null,
    @SerializedName("ExpYear") val expYear: Int? = null,
    @SerializedName("ExpMonth") val expMonth: String? = null,
    @SerializedName("HolderName") val holderName: String? = null,
    @SerializedName("CountryCode") val countryCode: String? = null,
    @SerializedName("UserId") val userId: String? = null,
    @SerializedName("IsDefault") var isDefault: Boolean? = false
) : Serializable {

    /**
     * True while the card's registration is still pending; such a card cannot be deleted yet.
     */
    @SerializedName("IsPending")
    var isPending: Boolean? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FleetCard) return false

        if (guid != other.guid) return false
        if (aliasId != other.aliasId) return false
        if (lifetime != other.lifetime) return false
        if (paymentMethod != other.paymentMethod) return false
        if (name != other.name) return false
        if (displayText != other.displayText) return false
        if (maskedNumber != other.maskedNumber) return false
        if (expYear != other.expYear) return false
        if (expMonth != other.expMonth) return false
        if (holderName != other.holderName) return false
        if (countryCode != other.countryCode) return false
        if (userId != other.userId) return false
        // isDefault is a var, so changing it after the card is placed in a hash-based set or map
        // changes the card's equality and hash while it sits there.
        if (isDefault != other.isDefault) return false

        return true
    }

    override fun hashCode(): Int {
        // Each field is folded in as result = 31 * result + hash, with a null field counting as 0.
        // For example, with guid set and every other field null, including isDefault, the result
        // is guid.hashCode() * 31^12, wrapped in Int arithmetic. The default isDefault of false
        // adds Boolean's own non-zero hash instead.
        var result = guid?.hashCode() ?: 0
        result = 31 * result + (aliasId?.hashCode() ?: 0)
        result = 31 * result + (lifetime?.hashCode() ?: 0)
        result = 31 * result + (paymentMethod?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (displayText?.hashCode() ?: 0)
        result = 31 * result + (maskedNumber?.hashCode() ?: 0)
        result = 31 * result + (expYear?.hashCode() ?: 0)
        result = 31 * result + (expMonth?.hashCode() ?: 0)
        result = 31 * result + (holderName?.hashCode() ?: 0)
        result = 31 * result + (countryCode?.hashCode() ?: 0)
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + (isDefault?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Card(guid=$guid, aliasId=$aliasId, lifetime=$lifetime, paymentMethod=$paymentMethod, name=$name, displayText=$displayText, maskedNumber=$maskedNumber, expYear=$expYear, expMonth=$expMonth, holderName=$holderName, countryCode=$countryCode, userId=$userId, default=$isDefault)"
    }

}
