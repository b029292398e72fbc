/*
 * Describes one charger's specification as Gson reads it from JSON, with each field bound to the
 * key in its annotation.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Plain class without equals override, and chargingModes is the only nullable field.
 */
class ChargerSpec(
    @SerializedName("guid")
    var guid: String,
    @SerializedName("PowerType")
    var powerType: String,
    @SerializedName("Voltage")
    var voltage: Int,
    @SerializedName("Amperage")
    var amperage: Int,
    @SerializedName("Power")
    var power: Int,
    @SerializedName("ChargingModes")
    var chargingModes: MutableList<String>?
): Serializable
