/*
 * Holds a payment card read from JSON. Every field carries Expose, so a Gson set to serialize only
 * exposed fields still reads and writes all seven. Getters are the only access, so values come
 * from deserialization alone.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class PaymentCard {
    @Expose
    @SerializedName("Guid")
    private String guid;
    @Expose
    @SerializedName("Number")
    private String number;
    @Expose
    @SerializedName("ExpiryDate")
    private String expiryDate;
    /**
     * The Boolean wrappers here and for requestPin are null when the key is missing, unlike
     * isDefault, which falls back to false.
     */
    @Expose
    @SerializedName("RequestMileage")
    private Boolean requestMileage;
    @Expose
    @SerializedName("RequestPIN")
    private Boolean requestPin;
    @Expose
    @SerializedName("VehicleLicensePlate")
    private String vehicleLicensePlate;
    @Expose
    @SerializedName("IsDefault")
    private boolean isDefault;

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getGuid() {
        return guid;
    }

    public String getNumber() {
        return number;
    }

    public Boolean getRequestMileage() {
        return requestMileage;
    }

    public Boolean getRequestPin() {
        return requestPin;
    }

    public String getVehicleLicensePlate() {
        return vehicleLicensePlate;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
