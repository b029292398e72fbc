/*
 * Holds the signed-in user's session, built from a JSON response. That response carries tokens,
 * account and user details, lockout timing, a transaction reference and feature flags. Most fields
 * only have getters, so their values come from deserialization. The chosen pump and station are
 * the exception and are set afterwards through setters. The class is Serializable, and so are
 * FuelPump and GasStation, so the whole session, including the pump and station, can be stored
 * with Java serialization.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserSession implements Serializable {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("AccountType")
    private String accountType;
    /**
     * The extra parentheses are just a grouped constant; the key is still "allowNotifications".
     */
    @SerializedName(("allowNotifications"))
    private Boolean allowNotifications;
    @SerializedName("hasCardAlias")
    private boolean hasCardAlias;
    @SerializedName("hasNews")
    private boolean hasNews;
    @SerializedName("isCarEWalletUser")
    private boolean carEWalletUser;
    @SerializedName("mandatorGuid")
    private String mandatorGuid;
    @SerializedName("MandatorGuids")
    private ArrayList<String> mandatorGuids;
    @SerializedName("userGuid")
    private String userGuid;
    /**
     * This and the other Integer fields stay null when the key is absent, so callers must check
     * before unboxing; primitive flags such as hasNews default to false instead.
     */
    @SerializedName("secondsLockedOut")
    private Integer secondsLockedOut;
    @SerializedName("remainingTime")
    private Integer remainingTime;
    @SerializedName("ReserveStationDistance")
    private Integer reserveStationDistance;
    @SerializedName("evseId")
    private String evseId;
    @SerializedName("MultipleCards")
    private boolean multipleCards;
    @SerializedName("DirectId")
    private String directId;
    @SerializedName("userName")
    private String userName;
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("email")
    private String email;
    @SerializedName("status")
    private String status;
    @SerializedName("transactionGuid")
    private String transactionGuid;
    /**
     * The key starts with a capital letter, unlike the transactionGuid key above; matching is
     * case-sensitive, so the JSON must use exactly this spelling.
     */
    @SerializedName("TransactionMatchCode")
    private String transactionMatchCode;
    @SerializedName("requestMileage")
    private boolean requestMileage;
    @SerializedName("functionsList")
    private ArrayList<String> functionsList;
    /**
     * Pump and station have no SerializedName, so the serializer matches them by their field names
     * "pump" and "station". They are normally filled by setPump and setStation.
     */
    private FuelPump pump;
    private GasStation station;
    @SerializedName("ignorePin")
    private boolean ignorePin;
    /**
     * Because the class has an implicit no-argument constructor, this initializer runs during
     * deserialization, and login stays the empty string when the JSON has no login key.
     */
    @SerializedName("login")
    private String login = "";

    public boolean isHasCardAlias() {
        return hasCardAlias;
    }

    public boolean isHasNews() {
        return hasNews;
    }

    public boolean isIgnorePin() {
        return ignorePin;
    }

    public boolean isMultipleCards() {
        return multipleCards;
    }

    public boolean isRequestMileage() {
        return requestMileage;
    }

    /**
     * Stores the reference as given, so later changes to the pump object show through getPump.
     */
    public void setPump(FuelPump pump) {
        this.pump = pump;
    }

    public void setStation(GasStation station) {
        this.station = station;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountType() {
        return accountType;
    }

    public Boolean getAllowNotifications() {
        return allowNotifications;
    }

    public String getDirectId() {
        return directId;
    }

    public String getEmail() {
        return email;
    }

    public String getEvseId() {
        return evseId;
    }

    public String getFirstName() {
        return firstName;
    }

    public ArrayList<String> getFunctionsList() {
        return functionsList;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLogin() {
        return login;
    }

    public String getMandatorGuid() {
        return mandatorGuid;
    }

    public ArrayList<String> getMandatorGuids() {
        return mandatorGuids;
    }

    public FuelPump getPump() {
        return pump;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Integer getRemainingTime() {
        return remainingTime;
    }

    public Integer getReserveStationDistance() {
        return reserveStationDistance;
    }

    public Integer getSecondsLockedOut() {
        return secondsLockedOut;
    }

    public GasStation getStation() {
        return station;
    }

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getTransactionMatchCode() {
        return transactionMatchCode;
    }

    public String getStatus() {
        return status;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isCarEWalletUser() {
        return carEWalletUser;
    }
}
