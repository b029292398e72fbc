package app.model

import java.io.Serializable

/**
 * Parameters map to differently named properties: productGuid to guid, fuelTypeName to
 * additionalProductText, fuelTypeId to productCode.
 */
class FuelProduct(productGuid: String, fuelTypeName: String, fuelTypeId: String, unitMeasure: String,
                  unitPrice: String, currency: String, vehicleProductMappings: MutableList<Logo>? = mutableListOf()
) : Serializable {

    @X2.c_2("Guid")
    var guid 					                : String = productGuid

    @X2.c_2("AdditionalProductText")
    var additionalProductText	                : String = fuelTypeName

    @X2.c_2("ProductCode")
    var productCode			                    : String = fuelTypeId

    @X2.c_2("UnitMeasure")
    var unitMeasure 			                : String = unitMeasure

    /**
     * The price is held as text. Any arithmetic needs parsing first.
     */
    @X2.c_2("UnitPrice")
    var unitPrice               			    : String = unitPrice

    @X2.c_2("Currency")
    var currency 				                : String = currency

    @X2.c_2("VehicleProductMappings")
    var vehicleProductMappings  			    : MutableList<Logo>? = vehicleProductMappings

    override fun equals(other: Any?): Boolean {
        // Two products are equal whenever their productCode matches, whatever the other fields
        // hold.
        return if (other is FuelProduct) {
            other.productCode == productCode
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        var result = additionalProductText.hashCode()
        result = 31 * result + productCode.hashCode()
        result = 31 * result + unitMeasure.hashCode()
        result = 31 * result + unitPrice.hashCode()
        return result
    }

    /**
     * Returns only the product text. A product whose text is Diesel prints as Diesel.
     */
    override fun toString(): String {
        return additionalProductText
    }

}
