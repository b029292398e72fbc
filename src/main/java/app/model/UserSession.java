package app.model;

import app.serialization.FieldAlias;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Session state read from a login or status response; it has getters only, so values come from
 * deserialization apart from pump and station.
 */
public class UserSession implements Serializable {
    @FieldAlias("access_token")
    private String accessToken;
    @FieldAlias("refresh_token")
    private String refreshToken;
    @FieldAlias("AccountType")
    private String accountType;
    /**
     * Boxed so an absent key stays null and can be told apart from false.
     */
    @FieldAlias(("allowNotifications"))
    private Boolean allowNotifications;
    @FieldAlias("hasCardAlias")
    private boolean hasCardAlias;
    @FieldAlias("hasNews")
    private boolean hasNews;
    @FieldAlias("isCarEWalletUser")
    private boolean carEWalletUser;
    @FieldAlias("mandatorGuid")
    private String mandatorGuid;
    @FieldAlias("MandatorGuids")
    private ArrayList<String> mandatorGuids;
    @FieldAlias("userGuid")
    private String userGuid;
    /**
     * Boxed Integer: null means the key was missing, so unboxing without a check can throw.
     */
    @FieldAlias("secondsLockedOut")
    private Integer secondsLockedOut;
    @FieldAlias("remainingTime")
    private Integer remainingTime;
    @FieldAlias("ReserveStationDistance")
    private Integer reserveStationDistance;
    @FieldAlias("evseId")
    private String evseId;
    @FieldAlias("MultipleCards")
    private boolean multipleCards;
    @FieldAlias("DirectId")
    private String directId;
    @FieldAlias("userName")
    private String userName;
    @FieldAlias("firstName")
    private String firstName;
    @FieldAlias("lastName")
    private String lastName;
    @FieldAlias("email")
    private String email;
    @FieldAlias("status")
    private String status;
    @FieldAlias("transactionGuid")
    private String transactionGuid;
    @FieldAlias("TransactionMatchCode")
    private String transactionMatchCode;
    @FieldAlias("requestMileage")
    private boolean requestMileage;
    @FieldAlias("functionsList")
    private ArrayList<String> functionsList;
    /**
     * No alias: pump and station are set by the app through setters, not read from the response.
     */
    private FuelPump pump;
    private GasStation station;
    /**
     * The 'is' prefix is dropped from the field name; the alias keeps the wire key.
     */
    @FieldAlias("ignorePin")
    private boolean ignorePin;
    @FieldAlias("login")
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
