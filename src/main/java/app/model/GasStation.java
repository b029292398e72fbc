/*
 * Models one station for a list and a map. Fields are filled from JSON by key or through setters,
 * and the object can also be passed as an Android Parcel. The title-only constructor makes header
 * rows that share a sorted list with real stations: compareTo puts favorites headers and favorite
 * stations ahead of stations headers and the remaining stations, ordered by name. getFullAddress
 * builds a single display line from street, postcode and town.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GasStation implements Serializable, Parcelable, Comparable<GasStation> {
    @SerializedName("Guid")
    private String guid;
    @SerializedName("Name")
    private String name;
    @SerializedName("Street1")
    private String street1;
    @SerializedName("PostCode")
    private String postCode;
    @SerializedName("Town")
    private String town;
    @SerializedName("GPSLat")
    private double gpsLat;
    @SerializedName("GPSLong")
    private double gpsLong;
    @SerializedName("IsFavorite")
    private boolean favorite;
    @SerializedName("CardAcceptorID")
    private String cardAcceptorId;
    @SerializedName("Type")
    private String type;
    @SerializedName("EnviromentInUse")
    private String environmentInUse;
    @SerializedName("MandatorName")
    private String mandatorName;
    @SerializedName("MandatorLogo")
    private String mandatorLogo;
    @SerializedName("PreAuthAmount")
    private int preAuthAmount;
    @SerializedName("MandatorCurrency")
    private String mandatorCurrency;
    @SerializedName("Protocol")
    private String protocol;
    @SerializedName("Pumps")
    private ArrayList<FuelPump> pumps;
    @SerializedName("CeWpPOIID")
    private String ceWpPoiId;
    @SerializedName("CeWProviderId")
    private String ceWProviderId;
    /**
     * This is a Boolean wrapper, so it is null when the key is absent, and callers unboxing it
     * must check for null first.
     */
    @SerializedName("HasStationPIN")
    private Boolean hasStationPin;
    @SerializedName("H2SecurityText")
    private String h2SecurityText;
    @SerializedName("ChargingPoints")
    private ArrayList<ChargingPoint> chargingPoints;

    // true for entries created only from a title (list headers)
    private boolean named;


    /**
     * Gson builds instances through this constructor, so every field starts at its Java default
     * before any JSON values are applied.
     */
    public GasStation() {
    }

    /**
     * Postcode and town are appended only when they are non-empty and do not contain the text
     * "null". For example, "Main St 1", "12345", "Berlin" gives "Main St 1, 12345 Berlin". If the
     * postcode is blank, the same values give "Main St 1, Berlin". If both are blank, only the
     * street is returned.
     */
    public String getFullAddress() {
        String address = getStreet1();
        String town = getTown();
        String zipCode = getPostCode();
        if (!TextUtils.isEmpty(zipCode) && !zipCode.contains("null")) {
            address += ", " + zipCode;
            // Inside this branch the town follows the postcode after a space, not a comma, so the
            // two read as one unit.
            if (!TextUtils.isEmpty(town) && !town.contains("null"))
                address += " " + town;
        } else if (!TextUtils.isEmpty(town) && !town.contains("null"))
            address += ", " + town;
        return address;

    }

    public String getGuid() {
        return guid;
    }

    public String getH2SecurityText() {
        return h2SecurityText;
    }

    public Boolean getHasStationPin() {
        return hasStationPin;
    }

    public double getGpsLat() {
        return gpsLat;
    }

    public double getGpsLong() {
        return gpsLong;
    }

    public String getMandatorLogo() {
        return mandatorLogo;
    }

    public String getName() {
        return name;
    }

    public int getPreAuthAmount() {
        return preAuthAmount;
    }

    public String getMandatorCurrency() {
        return mandatorCurrency;
    }

    public String getProtocol() {
        return protocol;
    }

    public ArrayList<FuelPump> getPumps() {
        return pumps;
    }

    public String getType() {
        return type;
    }

    public String getPostCode() {
        return postCode;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isNamed() {
        return named;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public void setCardAcceptorId(String cardAcceptorId) {
        this.cardAcceptorId = cardAcceptorId;
    }


    public void setCeWProviderId(String ceWProviderId) {
        this.ceWProviderId = ceWProviderId;
    }

    public void setCeWpPoiId(String ceWpPoiId) {
        this.ceWpPoiId = ceWpPoiId;
    }

    public void setChargingPoints(ArrayList<ChargingPoint> chargingPoints) {
        this.chargingPoints = chargingPoints;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setEnvironmentInUse(String environmentInUse) {
        this.environmentInUse = environmentInUse;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }


    public void setH2SecurityText(String h2SecurityText) {
        this.h2SecurityText = h2SecurityText;
    }

    public void setHasStationPin(Boolean hasStationPin) {
        this.hasStationPin = hasStationPin;
    }

    public void setGpsLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public void setGpsLong(double gpsLong) {
        this.gpsLong = gpsLong;
    }

    public void setMandatorLogo(String mandatorLogo) {
        this.mandatorLogo = mandatorLogo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet1() {
        return street1;
    }

    public void setPreAuthAmount(int preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    public void setMandatorCurrency(String mandatorCurrency) {
        this.mandatorCurrency = mandatorCurrency;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getCardAcceptorId() {
        return cardAcceptorId;
    }

    public void setPumps(ArrayList<FuelPump> pumps) {
        this.pumps = pumps;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCeWProviderId() {
        return ceWProviderId;
    }

    public String getCeWpPoiId() {
        return ceWpPoiId;
    }

    /**
     * Returns the name, which is null for a station that has no name set.
     */
    @Override
    public String toString() {
        return name;
    }

    public ArrayList<ChargingPoint> getChargingPoints() {
        return chargingPoints;
    }

    public String getTown() {
        return town;
    }

    /**
     * Android uses this to rebuild stations from a Parcel, and it delegates to the protected
     * Parcel constructor below.
     */
    public static final Creator<GasStation> CREATOR = new Creator<GasStation>() {
        @Override
        public GasStation createFromParcel(Parcel in) {
            return new GasStation(in);
        }

        @Override
        public GasStation[] newArray(int size) {
            return new GasStation[size];
        }
    };

    /**
     * The write order must match the read order in GasStation(Parcel) exactly, since Parcel values
     * have no keys. The favorite and named flags are stored as a 0 or 1 byte. Protocol, pumps,
     * hasStationPin, h2SecurityText and chargingPoints are not written, so a station rebuilt from
     * a parcel has them null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(guid);
        parcel.writeString(name);
        parcel.writeString(street1);
        parcel.writeString(postCode);
        parcel.writeString(town);
        parcel.writeDouble(gpsLat);
        parcel.writeDouble(gpsLong);
        parcel.writeByte((byte) (favorite ? 1 : 0));
        parcel.writeString(cardAcceptorId);
        parcel.writeString(type);
        parcel.writeString(environmentInUse);
        parcel.writeString(mandatorName);
        parcel.writeString(mandatorLogo);
        parcel.writeInt(preAuthAmount);
        parcel.writeString(mandatorCurrency);
        parcel.writeString(ceWpPoiId);
        parcel.writeString(ceWProviderId);
        parcel.writeByte((byte) (named ? 1 : 0));
    }

    public String getEnvironmentInUse() {
        return environmentInUse;
    }

    /**
     * Reads values in the same sequence writeToParcel wrote them; adding a field means inserting
     * it at the same position in both methods.
     */
    protected GasStation(Parcel in) {
        guid = in.readString();
        name = in.readString();
        street1 = in.readString();
        postCode = in.readString();
        town = in.readString();
        gpsLat = in.readDouble();
        gpsLong = in.readDouble();
        favorite = in.readByte() != 0;
        cardAcceptorId = in.readString();
        type = in.readString();
        environmentInUse = in.readString();
        mandatorName = in.readString();
        mandatorLogo = in.readString();
        preAuthAmount = in.readInt();
        mandatorCurrency = in.readString();
        ceWpPoiId = in.readString();
        ceWProviderId = in.readString();
        named = in.readByte() != 0;
    }

    /**
     * Makes a header row: only name and named are set, and favorite stays false, so compareTo
     * places the row by its title alone.
     */
    public GasStation(String title) {
        this.name = title;
        this.named = true;
    }

    // Favorites header first, then favorites, then the stations header, then by name
    @Override
    public int compareTo(GasStation o) {

        // Header titles are matched in several languages by exact, case-sensitive equality, so any
        // other spelling sorts as an ordinary station. Both names must be non-null, or equals and
        // compareTo throw.
        if (this.name.equals("Favorites") || this.name.equals("Favoriten") || this.name.equals("Favoris") || this.name.equals("Ulubione"))
            return -1;
        if (o.getName().equals("Favorites") || o.name.equals("Favoriten") || o.name.equals("Favoris") || o.name.equals("Ulubione"))
            return 1;
        // Once the favorites header is handled, a favorite always sorts before a non-favorite. For
        // example, a favorite "Zeta" comes before the "Stations" header, because the header's
        // favorite flag is false.
        if (this.favorite && !o.isFavorite())
            return -1;
        if (!this.favorite && o.isFavorite())
            return 1;
        // Among entries with the same favorite flag, a stations header sorts first. Everything
        // else then falls through to case-sensitive name order.
        if (this.name.equals("Stations") || this.name.equals("Tankstellen") || this.name.equals("Stacje paliw"))
            return -1;
        if (!this.favorite && (o.getName().equals("Stations") || o.name.equals("Tankstellen") || o.name.equals("Stacje paliw")))
            return 1;
        return this.name.compareTo(o.getName());
    }
}
