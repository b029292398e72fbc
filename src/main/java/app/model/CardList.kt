/*
 * Holds two Gson-mapped card lists, either of which may be null. Equality compares both lists
 * element by element, and hashCode combines their hashes, so equal instances hash alike.
 */
package app.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CardList : Serializable {

    @SerializedName("fleetCards")
    var fleetCards	:ArrayList<PaymentCard>? = null

    @SerializedName("onlineCards")
    var onlineCards :ArrayList<FleetCard>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardList) return false

        if (fleetCards != other.fleetCards) return false
        if (onlineCards != other.onlineCards) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for a null list, so a CardList with both lists null
        // hashes to 0.
        var result = fleetCards.hashCode()
        result = 31 * result + onlineCards.hashCode()
        return result
    }

    override fun toString(): String {
        return "CardsForUserPostResponse(fleetCards=$fleetCards, onlineCards=$onlineCards)"
    }

}
