package app.model;

import app.serialization.FieldAlias;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A charging point is handled as a fuel pump, so it can sit wherever a FuelPump is expected,
 * including a station's pump list and a user session.
 */
public class ChargingPoint extends FuelPump implements Serializable {
    /**
     * Each FieldAlias gives the exact key the serializer matches, including case, so renaming the
     * Java field alone keeps the mapping.
     */
    @FieldAlias("guid")
    private String guid;
    @FieldAlias("Name")
    private String name;
    @FieldAlias("EvseId")
    private String evseId;
    @FieldAlias("Status")
    private String status;
    @FieldAlias("IsOpen24Hour")
    private boolean open24Hour;
    @FieldAlias("OpeningTimes")
    private ArrayList<String> openingTimes;
    @FieldAlias("Plugs")
    private ArrayList<String> plugs;
    @FieldAlias("ChargingFacilities")
    private ArrayList<ChargerSpec> chargingFacilities;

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
