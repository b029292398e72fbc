/*
 * Maps one pump from the station JSON, with keys matched exactly by their SerializedName. It has a
 * plain getter and setter for each field. GasStation holds a list of these, and ChargingPoint
 * extends this class to reuse its fields.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FuelPump implements Serializable {
    @SerializedName("PumpIdentifier")
    private String pumpIdentifier;
    /**
     * A missing PumpNumber key leaves this at 0, because it is a primitive int.
     */
    @SerializedName("PumpNumber")
    private int pumpNumber;
    @SerializedName("WorkstationId")
    private String workstationId;
    /**
     * This is null rather than empty when the JSON has no Products key, so callers of getProducts
     * must allow for null.
     */
    @SerializedName("Products")
    private ArrayList<FuelProduct> products;

    public ArrayList<FuelProduct> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<FuelProduct> products) {
        this.products = products;
    }

    public String getPumpIdentifier() {
        return pumpIdentifier;
    }

    public void setPumpIdentifier(String pumpIdentifier) {
        this.pumpIdentifier = pumpIdentifier;
    }

    public int getPumpNumber() {
        return pumpNumber;
    }

    public void setPumpNumber(int pumpNumber) {
        this.pumpNumber = pumpNumber;
    }

    public String getWorkstationId() {
        return workstationId;
    }

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }


}
