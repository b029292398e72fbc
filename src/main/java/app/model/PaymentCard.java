package app.model;

import app.serialization.FieldAlias;
import app.serialization.FieldSerialization;

/**
 * Card data whose every field is marked for serialization with its wire key; there are only
 * getters, so values come from deserialization.
 */
public class PaymentCard {
    @FieldSerialization
    @FieldAlias("Guid")
    private String guid;
    @FieldSerialization
    @FieldAlias("Number")
    private String number;
    @FieldSerialization
    @FieldAlias("ExpiryDate")
    private String expiryDate;
    /**
     * Boxed Booleans for the request flags, so a missing key stays null and callers must check
     * before unboxing.
     */
    @FieldSerialization
    @FieldAlias("RequestMileage")
    private Boolean requestMileage;
    @FieldSerialization
    @FieldAlias("RequestPIN")
    private Boolean requestPin;
    @FieldSerialization
    @FieldAlias("VehicleLicensePlate")
    private String vehicleLicensePlate;
    /**
     * A primitive, so a missing key reads as false.
     */
    @FieldSerialization
    @FieldAlias("IsDefault")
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
