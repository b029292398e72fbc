/*
 * Tests RefuelPaymentFragment, the screen that shows a transaction match code as an image and
 * polls the IndoorStatus endpoint for it, using a TestHost and a FakeBackend. Status replies are
 * either served by the fake server or passed straight to onStatusReceived. The tests then check
 * which screen the host shows next (PIN, mileage, stations or receipt), or that exactly one
 * AuthorizeIndoor request is sent. Several tests cap the fragment's lifecycle at STARTED and then
 * raise it to RESUMED, to check that a status received while paused is acted on at resume. Setup
 * stores OTHER_PAYMENT as the payment type for every test.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.GasStation;
import app.refuel.FakeBackend;
import app.refuel.TestHost;
import res.StringIds;
import res.ViewIds;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class RefuelPaymentFragmentTest {
    /**
     * Reply that triggers the authorization branch; the next screen depends on the ignore_pin_flag
     * and request_mileage preferences.
     */
    private static final String WAITING = "{\"Status\":\"WAITING_FOR_MOBILEAUTH_RESPONSE\",\"Code\":0}";
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBackend backend;
    private TestHost host;

    @Before
    public void startBackend() throws Exception {
        backend = new FakeBackend();
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        PaymentConfig.initBaseUrl(context);
        PrefsUtils.putStringPref(context, "payment_type_value", PaymentConfig.PaymentType.OTHER_PAYMENT.name());
        host = TestHost.start();
    }

    @After
    public void stopBackend() {
        host.close();
        backend.stop();
    }

    /**
     * Writes the two preferences before the fragment is created, since they decide what a waiting
     * status opens. The fragment is registered under QRCODE_FRAGMENT and returned as host.open
     * gives it back.
     */
    private RefuelPaymentFragment open(boolean ignorePin, boolean mileage) {
        PrefsUtils.putBooleanPref(context, "ignore_pin_flag", ignorePin);
        PrefsUtils.putBooleanPref(context, "request_mileage", mileage);
        GasStation station = new GasStation();
        station.setName("Alpha");
        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putString("transaction_match_code", "M-42");
        RefuelPaymentFragment fragment = new RefuelPaymentFragment();
        fragment.setArguments(args);
        return host.open(fragment, "QRCODE_FRAGMENT");
    }

    @Test
    public void showsTheMatchCodeAndPollsItsIndoorStatus() throws Exception {
        RefuelPaymentFragment fragment = open(false, false);
        assertEquals("Alpha", host.title);
        // A drawable on the image view shows that the match code was rendered.
        assertNotNull(((ImageView) fragment.requireView().findViewById(ViewIds.qrCodeImage)).getDrawable());
        TestHost.waitFor(() -> backend.lastCall("IndoorStatus") != null);
        // The match code from the arguments is sent as the TransactionMatchCode form field.
        assertTrue(backend.lastCall("IndoorStatus").body.contains("TransactionMatchCode=M-42"));
    }

    @Test
    public void waitingForAuthorizationOpensPinOrMileageOrAuthorizesOnce() throws Exception {
        open(false, false).onStatusReceived(WAITING);
        assertEquals("PIN_CODE_FRAGMENT", host.shownTag);
        // The PIN screen receives the indoor environment and the same match code, which carries
        // the indoor flow on past the PIN.
        Bundle pinArgs = host.getSupportFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT").getArguments();
        assertEquals("indoor", pinArgs.getString("environment_in_use"));
        assertEquals("M-42", pinArgs.getString("transaction_match_code"));

        open(false, true).onStatusReceived(WAITING);
        assertEquals("MILEAGE_FRAGMENT", host.shownTag);

        // With the PIN skipped and no mileage, the fragment authorizes directly. Feeding the
        // waiting status twice checks that a repeated reply sends no second AuthorizeIndoor
        // request.
        RefuelPaymentFragment direct = open(true, false);
        direct.onStatusReceived(WAITING);
        direct.onStatusReceived(WAITING);
        TestHost.waitFor(() -> backend.lastCall("AuthorizeIndoor") != null);
        // The sleep lets a second request, if one were sent, reach the server before the calls are
        // counted.
        Thread.sleep(300);
        assertEquals(1, backend.calls.stream().filter(call -> call.endpoint.equals("AuthorizeIndoor")).count());
        assertEquals("QRCODE_FRAGMENT", host.shownTag);
    }

    @Test
    public void anErrorCodeOrABadReplyShowsTheErrorAndLeadsToStations() {
        // An empty status with a nonzero code shows an error dialog whose positive button leads to
        // the stations tabs.
        open(false, false).onStatusReceived("{\"Status\":\"\",\"Code\":1004}");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.btn_positive).performClick();
        assertEquals("STATIONS_VIEW_TABS_FRAGMENT", host.shownTag);

        ShadowAlertDialog.reset();
        // A body that is not JSON also ends in an error dialog.
        open(false, false).onStatusReceived("not json");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static final String RECEIPT = "{\"Status\":\"RECEIPT_RECEIVED\",\"Code\":0}";

    /**
     * Lowering the maximum lifecycle to STARTED pauses the fragment, and raising it to RESUMED
     * resumes it. commitNow applies each step before the next line runs.
     */
    private void pauseAndResume(Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
    }

    private long calls(String endpoint) {
        return backend.calls.stream().filter(call -> call.endpoint.equals(endpoint)).count();
    }

    @Test
    public void leavingTheScreenStopsThePoll() throws Exception {
        backend.answer("IndoorStatus", "{\"Status\":\"INDOOR_RESERVED\",\"Code\":0}");
        open(false, false);
        TestHost.waitFor(() -> backend.lastCall("IndoorStatus") != null);
        // The host moves off the screen and cuts the network. The check below relies on the poll
        // having ended with the screen, since a failing poll would raise a dialog.
        host.leaveAndGoOffline();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no poll left to warn of the network
    }

    @Test
    public void withoutPinOrMileageAResumeAuthorizesOnceAndOpensNoPin() throws Exception {
        RefuelPaymentFragment fragment = open(true, false);
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        // The waiting status arrives while the fragment is paused, so the authorization is put off
        // until the resume that follows.
        fragment.onStatusReceived(WAITING); // while paused
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        // Runs 600 ms of virtual time on the main looper, so that work posted with a delay at
        // resume gets done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestHost.waitFor(() -> calls("AuthorizeIndoor") > 0);
        assertEquals("QRCODE_FRAGMENT", host.shownTag);
        // A second pause and resume must not repeat the authorization already sent, which the
        // count of one below checks.
        pauseAndResume(fragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(300);
        assertEquals(1, calls("AuthorizeIndoor"));
        assertEquals("QRCODE_FRAGMENT", host.shownTag);
    }

    @Test
    public void aReceiptStatusWhilePausedIsFetchedOnResume() throws Exception {
        backend.answer("GetLastReceipt", "{\"Guid\":\"t-42\",\"Receipt\":\"Diesel 20 l\"}");
        RefuelPaymentFragment fragment = open(true, false);
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        // The receipt status is held while paused. On resume, the fragment fetches the last
        // receipt from the answer set above and opens the receipt screen.
        fragment.onStatusReceived(RECEIPT);
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        TestHost.waitFor(() -> "RECEIPT_FRAGMENT".equals(host.shownTag));
        assertEquals("RECEIPT_FRAGMENT", host.shownTag);
    }

    @Test
    public void aMissingReceiptShowsThePrompt() throws Exception {
        // No GetLastReceipt answer is set, so FakeBackend replies "null" and the fragment must
        // show the receipt-unavailable prompt.
        open(false, false).onStatusReceived(RECEIPT);
        TestHost.waitFor(() -> backend.lastCall("GetLastReceipt") != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Looks for the prompt's title text in the dialog's view tree.
        assertTrue(Screens.contains(prompt.getWindow().getDecorView(), context.getString(StringIds.receiptUnavailableTitle)));
    }
}
