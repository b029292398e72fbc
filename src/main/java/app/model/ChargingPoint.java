/*
 * Describes one charging point, read from JSON by a Gson-style serializer. It extends the
 * fuel-pump model, so one object holds the inherited pump identifier, number, workstation and
 * products next to its own keys for EVSE ID, status, opening hours, plugs, facilities and
 * provider. Every field has a setter, but only some have getters.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Inherited FuelPump fields are read from the same JSON object, so the keys here must stay
 * distinct from that class's keys, or the serializer rejects the duplicate name.
 */
public class ChargingPoint extends FuelPump implements Serializable {
    /**
     * Each SerializedName gives the exact key the serializer matches, including case, so renaming the
     * Java field alone keeps the mapping.
     */
    @SerializedName("guid")
    private String guid;
    @SerializedName("Name")
    private String name;
    @SerializedName("EvseID")
    private String evseId;
    @SerializedName("Status")
    private String status;
    /**
     * This is a primitive, so it stays false when the key is missing or the object is built by
     * hand.
     */
    @SerializedName("Is24Hours")
    private boolean open24Hour;
    @SerializedName("OpeningTimes")
    private ArrayList<String> openingTimes;
    @SerializedName("Plugs")
    private ArrayList<String> plugs;
    /**
     * Each entry is mapped as a ChargerSpec object, not as a plain string like the plugs list
     * above.
     */
    @SerializedName("ChargingFacilities")
    private ArrayList<ChargerSpec> chargingFacilities;
    @SerializedName("ProviderName")
    private String providerName;

    public String getEvseId() {
        return evseId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getOpeningTimes() {
        return openingTimes;
    }

    public ArrayList<String> getPlugs() {
        return plugs;
    }

    public String getStatus() {
        return status;
    }

    public boolean isOpen24Hour() {
        return open24Hour;
    }


    /**
     * Provider name, charging facilities and guid can only be written in this class; no getter
     * reads them here.
     */
    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setChargingFacilities(ArrayList<ChargerSpec> chargingFacilities) {
        this.chargingFacilities = chargingFacilities;
    }

    public void setEvseId(String evseId) {
        this.evseId = evseId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpen24Hour(boolean open24Hour) {
        this.open24Hour = open24Hour;
    }

    public void setOpeningTimes(ArrayList<String> openingTimes) {
        this.openingTimes = openingTimes;
    }

    public void setPlugs(ArrayList<String> plugs) {
        this.plugs = plugs;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
