/*
 * Drives the refuel flow's request classes against the Backend rule's server. Callback objects
 * come from Calls, which hands back the arguments each callback received. Before each test, a user
 * logs in and the tokens are stored in the preferences. station fetches nearby stations and picks
 * one by guid. answering swaps the base address for a stub that returns a fixed body.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cardselect.RefuelCallback;
import app.cards.CardListView;
import app.config.LoginCallback;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.GasStation;
import app.model.SimpleResponse;
import app.model.UserSession;
import app.pincode.RefuelEvents;
import app.qrcode.PaymentStatusView;
import app.refuel.RefuelStatusListener;
import app.stations.StationEventListener;
import stations.ReservationView;
import stations.StationsListener;
import stations.StationsView;
import testsupport.Backend;
import testsupport.Calls;
import testsupport.NavigatorContext;

/** The request classes of the refuel flow against the local backend, as the screens chain them. */
@RunWith(RobolectricTestRunner.class)
public class RefuelRequestsTest {
    @Rule
    public final Backend backend = new Backend();
    private final Calls calls = new Calls();
    /**
     * Created anew before each test; it wraps the backend app and counts how often the login
     * screen is shown in loginShown.
     */
    private NavigatorContext context;

    /**
     * Storing both tokens in the preferences is what lets the later requests, and the token
     * refresh, run as this user.
     */
    @Before
    public void logIn() {
        context = new NavigatorContext(backend.app);
        new LoginRequests(calls.of(LoginCallback.class), backend.app).logIn("anna", "Anna-2024", false);
        UserSession session = (UserSession) calls.await("onLoggedIn")[0];
        PrefsUtils.putStringPref(backend.app, "access_token", session.getAccessToken());
        PrefsUtils.putStringPref(backend.app, "refresh_token", session.getRefreshToken());
    }

    /**
     * The cast is unchecked because showMixedStations receives its list as a plain Object
     * argument.
     */
    @SuppressWarnings("unchecked")
    private GasStation station(String guid) {
        // Asks for stations around a fixed point and searches the list given to showMixedStations;
        // an unknown guid fails the test.
        new StationApi(calls.of(StationsView.class), calls.of(StationsListener.class), context)
                .fetchNearbyStations(52.5219, 13.4131, 50000, true);
        for (GasStation station : (ArrayList<GasStation>) calls.await("showMixedStations")[0]) {
            if (guid.equals(station.getGuid())) return station;
        }
        throw new AssertionError("no station " + guid);
    }

    /** Points the app at a server that answers every request with this body, keeping the headers it got. */
    private HttpServer answering(String body, List<String> applicationIds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records the MobileApplicationId header of each request, or null when it is missing,
            // in the order the requests arrive.
            applicationIds.add(exchange.getRequestHeaders().getFirst("MobileApplicationId"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Every request made after this goes to the stub until another test changes the field
        // again.
        PaymentConfig.paymentMethod = "http://127.0.0.1:" + server.getAddress().getPort();
        return server;
    }

    /**
     * Parses the first argument of the named callback as JSON and returns its "Status" field.
     */
    private String status(String method) throws Exception {
        return new JSONObject((String) calls.await(method)[0]).getString("Status");
    }

    @Test
    public void outdoorReserveAuthorizeAndStatusUntilTheReceipt() throws Exception {
        GasStation station = station("st-outdoor");
        // Reserves the outdoor station's first pump. Its first product's guid is what the
        // authorization below names.
        new StationActions(calls.of(RefuelCallback.class), context).reservePump(station, 120, station.getPumps().get(0));
        calls.await("onReserveSuccess");

        // The third argument is false here and true in the indoor flow; the transaction id comes
        // back through onTransactionStarted.
        new AuthorizeApi(calls.of(RefuelEvents.class), context)
                .authorize("1234", -999, false, station.getPumps().get(0).getProducts().get(0).getGuid());
        String transaction = (String) calls.await("onTransactionStarted")[0];

        FillingApi filling = new FillingApi(calls.of(RefuelStatusListener.class), context);
        // Each fetch moves the status one step on, so four polls go from "TRIGGER_PULLED" to
        // "RECEIPT_RECEIVED".
        for (String expected : new String[]{"TRIGGER_PULLED", "STARTED", "COMPLETED", "RECEIPT_RECEIVED"}) {
            filling.fetchFillingStatus(transaction);
            assertEquals(expected, status("onStatusReceived"));
        }
        // The server also keeps the final state in this user's transaction record.
        assertTrue(backend.server.transactionStates("anna").contains("RECEIPT_RECEIVED"));
    }

    @Test
    public void indoorReserveWaitsForTheAuthorization() throws Exception {
        GasStation station = station("st-indoor");
        new ReservationApi(calls.of(ReservationView.class), context).reserveIndoor(station);
        // The match code is the second argument of onReserveSuccess and names the indoor
        // transaction in the later polls.
        String matchCode = (String) calls.await("onReserveSuccess")[1];

        IndoorApi indoor = new IndoorApi(calls.of(PaymentStatusView.class), context);
        // Before authorization, the first two polls give "INDOOR_RESERVED" and then
        // "WAITING_FOR_MOBILEAUTH_RESPONSE".
        indoor.fetchIndoorStatus(matchCode);
        assertEquals("INDOOR_RESERVED", status("onStatusReceived"));
        indoor.fetchIndoorStatus(matchCode);
        assertEquals("WAITING_FOR_MOBILEAUTH_RESPONSE", status("onStatusReceived"));

        new AuthorizeApi(calls.of(RefuelEvents.class), context)
                .authorize("1234", -999, true, station.getPumps().get(0).getProducts().get(0).getGuid());
        calls.await("onTransactionStarted");
        // Only once the authorization has started a transaction does the status go on to the
        // receipt.
        indoor.fetchIndoorStatus(matchCode);
        assertEquals("WAITING_FOR_RECEIPT", status("onStatusReceived"));
        indoor.fetchIndoorStatus(matchCode);
        assertEquals("RECEIPT_RECEIVED", status("onStatusReceived"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() {
        String oldToken = PrefsUtils.getStringPref(backend.app, "access_token");
        // The stored access token is now expired, so the favourite request first gets a refused
        // answer.
        backend.server.expireAccessTokens();

        new StationActions(calls.of(RefuelCallback.class), context).changeFavoriteStation("st-h2");
        calls.await("onFavoriteUpdated");

        assertTrue(backend.server.favorites("anna").contains("st-h2"));
        // The token has changed and no login screen was shown, so the request was refreshed and
        // retried without the user.
        assertNotEquals(oldToken, PrefsUtils.getStringPref(backend.app, "access_token"));
        assertEquals(0, context.loginShown);
    }

    @Test
    public void aTokenThatCannotBeRefreshedLeadsToTheLogin() {
        // Tokens the server does not know cannot be refreshed.
        PrefsUtils.putStringPref(backend.app, "access_token", "unknown");
        PrefsUtils.putStringPref(backend.app, "refresh_token", "unknown");

        // With no valid token, polling stops and the login screen is shown exactly once.
        new FillingApi(calls.of(RefuelStatusListener.class), context).fetchFillingStatus("");
        calls.await("stopPolling");
        assertEquals(1, context.loginShown);
    }

    @Test
    public void theDefaultCardChangesAndAnOnlineCardIsNamedByItsGuid() {
        // A fleet card's guid is passed here, and the server records it as this user's default.
        CardPaymentRequests.setCardDefault(context, calls.of(CardListView.class), "fc-anna-2");
        calls.await("onDefaultCardSet");
        assertTrue(backend.server.defaultCards("anna").contains("fc-anna-2"));

        // The card selection screen names an online card by its guid (the cards screen by its AliasId).
        CardPaymentRequests.setDefaultAlias(context, calls.of(CardListView.class), "oc-anna-1");
        // setDefaultAlias reports through onCardDeleted, with "success".
        assertEquals("success", ((SimpleResponse) calls.await("onCardDeleted")[0]).getSuccess());
        // deleteAlias reports through onCardAdded, with null as the first argument.
        CardPaymentRequests.deleteAlias(context, calls.of(CardListView.class), "oc-anna-1");
        assertEquals(null, calls.await("onCardAdded")[0]);
        // After the online card is deleted, only the two fleet cards remain, in this order.
        assertEquals(List.of("fc-anna-1", "fc-anna-2"), backend.server.cards("anna"));
    }

    @Test
    public void aFailedAuthorizationWithoutTransactionPassesTheServersReplyOn() throws Exception {
        // A failed authorization with no transaction passes the server's reply unchanged to
        // onTransactionResult, with false as the second argument.
        String reply = "{\"Status\":\"failure\",\"Code\":1003}";
        HttpServer server = answering(reply, new ArrayList<>());
        try {
            new AuthorizeApi(calls.of(RefuelEvents.class), context).authorize("1234", -999, false, "p1");
            Object[] result = calls.await("onTransactionResult");
            assertEquals(reply, result[0]);
            assertEquals(false, result[1]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void chargingStopsThatTheServerRefusesAreReportedAsErrors() {
        // The server refuses both stops, and each ends in its own error callback.
        ChargingApi charging = new ChargingApi(calls.of(StationEventListener.class), context);
        charging.authorizeRemoteStop("st-charge", "", "no-such-transaction");
        calls.await("onAuthorizeStopError");
        charging.controlEvseStop("no-such-selection");
        calls.await("onControlStopError");
    }

    @Test
    public void chargingStartRepliesWithoutTheirResultAreReportedAsErrors() throws Exception {
        // A reply of "{}" has none of the result fields, so both start calls end in their error
        // callbacks.
        HttpServer server = answering("{}", new ArrayList<>());
        try {
            ChargingApi charging = new ChargingApi(calls.of(StationEventListener.class), context);
            charging.authorizeRemoteStart("st-charge", "DE*1");
            calls.await("onAuthorizeStartError");
            charging.controlEvseStart("d1");
            calls.await("onControlStartError");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPaceStationsDetailsAreAskedForWithTheApplicationId() throws Exception {
        List<String> applicationIds = new ArrayList<>();
        HttpServer server = answering("{}", applicationIds);
        try {
            // GasStationRequests takes its address from this preference, so the details request
            // reaches the stub.
            PrefsUtils.putStringPref(backend.app, "user_server_url", PaymentConfig.paymentMethod + "/WebAPI");
            new GasStationRequests(calls.of(app.gasstations.StationsView.class), context).fetchStationDetails("pace-1");
            calls.await("showStation");
            // Exactly one request arrived, and it carried the MobileApplicationId header with this
            // value.
            assertEquals(List.of("YOUR_MOBILE_APPLICATION_ID"), applicationIds);
        } finally {
            server.stop(0);
        }
    }
}
