/*
 * Holds one fuel product as Gson maps it, with constructor arguments copied into renamed
 * properties: fuelTypeName into additionalProductText and fuelTypeId into productCode. Identity
 * rests on productCode alone, and toString returns additionalProductText, so string templates show
 * that text.
 */
package app.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FuelProduct(productGuid: String, fuelTypeName: String, fuelTypeId: String, unitMeasure: String,
                  unitPrice: String, currency: String, vehicleProductMappings: MutableList<Logo>? = mutableListOf()
) : Serializable {

    @SerializedName("Guid")
    var guid 					                : String = productGuid

    @SerializedName("AdditionalProductText")
    var additionalProductText	                : String = fuelTypeName

    @SerializedName("ProductCode")
    var productCode			                    : String = fuelTypeId

    @SerializedName("UnitMeasure")
    var unitMeasure 			                : String = unitMeasure

    @SerializedName("UnitPrice")
    var unitPrice               			    : String = unitPrice

    @SerializedName("Currency")
    var currency 				                : String = currency

    @SerializedName("VehicleProductMappings")
    var vehicleProductMappings  			    : MutableList<Logo>? = vehicleProductMappings

    override fun equals(other: Any?): Boolean {
        // Two products with the same productCode are equal even if price, currency or guid differ.
        // Since productCode is a var, changing it alters both equality and the hash.
        return if (other is FuelProduct) {
            other.productCode == productCode
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Only productCode, the one field equals compares, so equal products hash alike.
        return productCode.hashCode()
    }

    override fun toString(): String {
        return additionalProductText
    }

}
