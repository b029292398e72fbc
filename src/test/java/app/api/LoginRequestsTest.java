/*
 * Runs LoginRequests against the Backend rule's app and server, and in the last test card and
 * registration requests as well. Calls supplies the callback objects and hands back, for a
 * callback's name, the arguments it received. The logIn helper chains both steps and returns the
 * session that reached onLoggedIn.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.android.volley.NetworkDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cards.CardListView;
import app.config.LoginCallback;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.ApiResult;
import app.model.UserSession;
import app.registration.RegistrationCallback;
import testsupport.Backend;
import testsupport.Calls;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestsTest {
    @Rule
    public final Backend backend = new Backend();
    private final Calls calls = new Calls();

    /**
     * Returns the first argument of onLoggedIn, which is null when no session could be read.
     */
    private UserSession logIn(String user, String password, boolean tryAgain) {
        new LoginRequests(calls.of(LoginCallback.class), backend.app).logIn(user, password, tryAgain);
        return (UserSession) calls.await("onLoggedIn")[0];
    }

    @Test
    public void credentialsAreCheckedAndRepeatedFailuresLockOut() {
        // A correct login gives status "success" and both an access token and a refresh token.
        UserSession session = logIn("anna", "Anna-2024", false);
        assertEquals("success", session.getStatus());
        assertNotNull(session.getAccessToken());
        assertNotNull(session.getRefreshToken());

        // One wrong password is not a success. After three wrong passwords even the right one is
        // answered with "LockedOut" and a remaining time above zero.
        assertTrue(!"success".equals(logIn("anna", "wrong", false).getStatus()));
        logIn("anna", "wrong", false);
        logIn("anna", "wrong", false);
        UserSession locked = logIn("anna", "Anna-2024", false);
        assertEquals("LockedOut", locked.getStatus());
        assertTrue(locked.getRemainingTime() > 0);
    }

    @Test
    public void anOpenSessionOnAnotherDeviceNeedsTryAgain() {
        assertEquals("success", logIn("ben", "Ben-2024", false).getStatus());
        // A new device id makes the earlier session an open session on another device.
        PrefsUtils.putStringPref(backend.app, "device_id_key", "device-2");

        // Without tryAgain the login stops at "OpenSession". With tryAgain set to true, the same
        // credentials succeed.
        assertEquals("OpenSession", logIn("ben", "Ben-2024", false).getStatus());
        assertEquals("success", logIn("ben", "Ben-2024", true).getStatus());
    }

    @Test
    public void guestLoginSucceeds() {
        new LoginRequests(calls.of(LoginCallback.class), backend.app).logInGuest();
        Object[] result = calls.await("onGuestLoggedIn");
        // The guest session's login field reads "success", and the error argument is null.
        assertEquals("success", ((UserSession) result[0]).getLogin());
        assertNull(result[1]);
    }

    @Test
    public void aBodyThatIsNoSessionIsReportedAsAnError() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // LoginRequests sends to the address in this static field, so the login reaches the
            // stub, which answers with HTML.
            PaymentConfig.paymentMethod = "http://127.0.0.1:" + server.getAddress().getPort();
            new LoginRequests(calls.of(LoginCallback.class), backend.app).logIn("anna", "Anna-2024", false);
            Object[] result = calls.await("onLoggedIn");
            // A body that does not parse as a session gives a null session and an ApiResult with
            // no response.
            assertNull(result[0]);
            assertNull(((ApiResult) result[1]).getResponse());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Counts the live threads that are Volley NetworkDispatcher instances.
     */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void loginsCardsAndRegistrationsShareOneRequestQueue() {
        // Counting before the requests leaves out threads that already exist, including those left
        // by earlier tests.
        long before = networkThreads();
        new LoginRequests(calls.of(LoginCallback.class), backend.app).logInGuest();
        calls.await("onGuestLoggedIn");
        // The access token is stored first so that the card request is sent with a valid token.
        PrefsUtils.putStringPref(backend.app, "access_token", logIn("anna", "Anna-2024", false).getAccessToken());
        CardPaymentRequests.fetchCards(backend.app, calls.of(CardListView.class));
        calls.await("onCardsLoaded");
        new CustomerRegistrar(calls.of(RegistrationCallback.class), backend.app).registerByEmail("new@example.org", "New", "User", "New-2024", "New-2024");
        // A queue's four network threads at most: the shared one, built once.
        assertTrue(networkThreads() - before <= 4);
    }
}
