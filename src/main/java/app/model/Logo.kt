/*
 * Holds one vehicle-to-product mapping with its logo, station and video paths, as Gson maps it;
 * FuelProduct keeps a list of these. Equality and hashing cover all seven properties, including
 * productGuid and videoPath. Two instances are therefore equal only when every field and every
 * path, in order, match.
 */
package app.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class Logo(vehicleType: String, productCode: String, additionalProductText: String, vehicleLogo: String,
           stationGuid: String, productGuid: String, videoPath: ArrayList<String>) : Serializable {

    @SerializedName("VehicleType")
    var vehicleType 			: String = vehicleType

    @SerializedName("ProductCode")
    var productCode			: String = productCode

    @SerializedName("AdditionalProductText")
    var additionalProductText	: String = additionalProductText

    @SerializedName("LogoVehicle")
    var vehicleLogo				: String = vehicleLogo

    @SerializedName("StationGuid")
    var stationGuid             : String = stationGuid

    /**
     * Unlike every other field here, productGuid carries no SerializedName.
     */
    var productGuid				: String = productGuid

    @SerializedName("VideoPath")
    var videoPath               : ArrayList<String> = videoPath

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Logo) return false

        if (vehicleType != other.vehicleType) return false
        if (productCode != other.productCode) return false
        if (additionalProductText != other.additionalProductText) return false
        if (vehicleLogo != other.vehicleLogo) return false
        if (stationGuid != other.stationGuid) return false
        if (productGuid != other.productGuid) return false
        // ArrayList equality compares size and then elements in order, so the same paths in a
        // different order make two logos unequal.
        if (videoPath != other.videoPath) return false

        return true
    }

    override fun hashCode(): Int {
        // Every property is a non-null String or list, so no null guard is needed. Fields are
        // folded in the same order equals checks them.
        var result = vehicleType.hashCode()
        result = 31 * result + productCode.hashCode()
        result = 31 * result + additionalProductText.hashCode()
        result = 31 * result + vehicleLogo.hashCode()
        result = 31 * result + stationGuid.hashCode()
        result = 31 * result + productGuid.hashCode()
        // The list's hash follows its current contents, so adding a path after the logo is stored
        // in a hash set or map changes its hash.
        result = 31 * result + videoPath.hashCode()
        return result
    }

    override fun toString(): String {
        // The label reads HFVehicleProduct and lists every property, productGuid included.
        return "HFVehicleProduct(vehicleType=$vehicleType, productCode=$productCode, " +
                "additionalProductText=$additionalProductText, vehicleLogo=$vehicleLogo, " +
                "stationGuid=$stationGuid, productGuid=$productGuid, videoPath=$videoPath)"
    }

    /**
     * Thirteen constants. CHECK, BIG and SMALL variants repeat under each of three LNG_ prefixes.
     */
    enum class VideoType {
        GENERAL,
        CHECK,
        BIGGER,
        SMALLER,
        LNG_VOLVO_CHECK,
        LNG_VOLVO_BIG,
        LNG_VOLVO_SMALL,
        LNG_SCANIA_CHECK,
        LNG_SCANIA_BIG,
        LNG_SCANIA_SMALL,
        LNG_IVECO_CHECK,
        LNG_IVECO_BIG,
        LNG_IVECO_SMALL
    }

}
