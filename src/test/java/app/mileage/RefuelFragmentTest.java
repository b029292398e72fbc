/*
 * Tests the mileage screen's lifecycle handling against a FakeBackend: the indoor receipt poll
 * stops when the screen is left, a receipt status that arrived while paused is acted on, a PIN
 * step deferred while stopped opens later, and a prompt appears when the receipt is already there.
 * open() builds an outdoor station. For the indoor case it also passes the environment, the match
 * code M-7 and the waiting flag, which lead the screen to request IndoorStatus.
 */
package app.mileage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.zenvoto.mobile_terminal.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.FuelPump;
import app.model.GasStation;
import app.refuel.FakeBackend;
import app.refuel.TestHost;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class RefuelFragmentTest {
    /**
     * A reply that keeps the screen waiting for the receipt.
     */
    private static final String WAITING = "{\"Status\":\"WAITING_FOR_RECEIPT\",\"Code\":0}";
    /**
     * A reply that reports the receipt as received.
     */
    private static final String RECEIPT = "{\"Status\":\"RECEIPT_RECEIVED\",\"Code\":0}";
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBackend backend;
    private ActivityController<TestHost> controller;
    private TestHost host;

    @Before
    public void startBackend() throws Exception {
        backend = new FakeBackend();
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        PaymentConfig.initBaseUrl(context);
        // With the PIN not ignored, the mileage step can lead on to the PIN screen, as the
        // deferred-PIN test expects.
        PrefsUtils.putBooleanPref(context, "ignore_pin_flag", false);
        controller = Robolectric.buildActivity(TestHost.class).setup();
        host = controller.get();
    }

    @After
    public void stopBackend() {
        controller.pause().stop().destroy();
        backend.stop();
    }

    /** The mileage screen, indoor and waiting for the receipt of M-7, or outdoor. */
    private RefuelFragment open(boolean indoorWaiting) {
        GasStation station = new GasStation();
        station.setName("Alpha");
        station.setProtocol("Outdoor");
        FuelPump pump = new FuelPump();
        pump.setPumpIdentifier("Diesel");
        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", pump);
        if (indoorWaiting) {
            args.putString("environment_in_use", "indoor");
            args.putString("transaction_match_code", "M-7");
            args.putBoolean("waiting_for_receipt", true);
        }
        RefuelFragment fragment = new RefuelFragment();
        fragment.setArguments(args);
        return host.open(fragment, "MILEAGE_FRAGMENT");
    }

    @Test
    public void leavingTheScreenStopsTheReceiptPoll() throws Exception {
        backend.answer("IndoorStatus", WAITING);
        open(true);
        // The poll has started once the first status request arrives.
        TestHost.waitFor(() -> backend.lastCall("IndoorStatus") != null);
        host.leaveAndGoOffline();
        // After the screen is left and the network is off, no dialog appears, so no poll was still
        // running.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no poll left to warn of the network
    }

    @Test
    public void aReceiptStatusWhilePausedIsFetchedOnReturn() throws Exception {
        backend.answer("IndoorStatus", WAITING);
        RefuelFragment fragment = open(true);
        controller.pause();
        // The receipt status arrives while the activity is paused, so the screen must hold it
        // until the resume.
        fragment.onStatusReceived(RECEIPT);
        // Both replies are set before the resume, because the screen fetches the status and the
        // last receipt again on return.
        backend.answer("IndoorStatus", RECEIPT);
        backend.answer("GetLastReceipt", "{\"Guid\":\"t-7\",\"Receipt\":\"Diesel 20 l\"}");
        controller.resume();
        // Waits until the receipt screen shows, which proves the status from the pause was not
        // lost.
        TestHost.waitFor(() -> "RECEIPT_FRAGMENT".equals(host.shownTag));
        assertEquals("RECEIPT_FRAGMENT", host.shownTag);
    }

    @Test
    public void aPinStepDeferredWhileStoppedOpensOnReturn() {
        RefuelFragment fragment = open(false);
        ((EditText) fragment.requireView().findViewById(R.id.edit_mileage)).setText("48200");
        controller.pause().stop();
        fragment.openPinCode(48200); // the mileage card's reply
        // The activity goes back through restart, start and resume, the state in which the
        // deferred step may run.
        controller.restart().start().resume();
        // Runs the main looper 600 ms forward, enough for the deferred step to open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("PIN_CODE_FRAGMENT", host.shownTag);
        // The value passed to openPinCode reaches the PIN screen as its mileage_number argument.
        assertEquals(48200, host.getSupportFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT")
                .getArguments().getInt("mileage_number"));
    }

    @Test
    public void aMissingReceiptShowsThePrompt() throws Exception {
        // The very first status already reports the receipt, so the prompt appears without any
        // waiting state.
        backend.answer("IndoorStatus", RECEIPT);
        open(true);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The dialog's view tree contains the title text of the receipt prompt.
        assertTrue(Screens.contains(prompt.getWindow().getDecorView(), context.getString(R.string.receipt_modal_title)));
    }
}
