/*
 * Tests RefuelStatusFragment, the screen shown during fuelling, washing or charging, against a
 * FakeBackend through the TestHost. The fragment polls FillingStatus with the transaction GUID and
 * maps each status to a label text; tests either serve a status from the fake server or call
 * onStatusReceived directly. Other tests check three things. A RECEIPT_RECEIVED status must fetch
 * the last receipt and open it, or prompt when none comes back. A charging point's stop button
 * must call AuthorizeRemoteStop with the EVSE id. Leaving or pausing the screen must stop polling
 * and receipt fetching.
 */
package app.refuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.ChargingPoint;
import app.model.FuelPump;
import app.model.GasStation;
import res.StringIds;
import res.ViewIds;
import testsupport.Screens;

@RunWith(RobolectricTestRunner.class)
public class RefuelStatusFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBackend backend;
    private TestHost host;

    @Before
    public void startBackend() throws Exception {
        backend = new FakeBackend();
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        PaymentConfig.initBaseUrl(context);
        host = TestHost.start();
    }

    @After
    public void stopBackend() {
        host.close();
        backend.stop();
    }

    /**
     * Builds arguments for station s-1, the given pump as number 3, transaction t-1 and EVSE E-1.
     * The charging flag decides whether the screen shows charging state and a stop button.
     */
    private RefuelStatusFragment open(FuelPump pump, boolean charging) {
        GasStation station = new GasStation();
        station.setGuid("s-1");
        station.setName("Alpha");
        pump.setPumpNumber(3);
        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", pump);
        args.putString("transactionGuid", "t-1");
        args.putString("evseId", "E-1");
        args.putBoolean("is_charging_point", charging);
        RefuelStatusFragment fragment = new RefuelStatusFragment();
        fragment.setArguments(args);
        return host.open(fragment, "REFUELLING_FRAGMENT");
    }

    private static FuelPump pump(String identifier) {
        FuelPump pump = new FuelPump();
        pump.setPumpIdentifier(identifier);
        return pump;
    }

    /**
     * Reads the current text of the status label.
     */
    private String status(RefuelStatusFragment fragment) {
        return ((TextView) fragment.requireView().findViewById(ViewIds.statusLabel)).getText().toString();
    }

    @Test
    public void eachStatusSetsItsTextAndNoStationReturnsToStations() throws Exception {
        backend.answer("FillingStatus", "{\"Status\":\"TRIGGER_PULLED\",\"Code\":0}");
        RefuelStatusFragment fragment = open(pump("Diesel"), false);
        // Waits until the first poll reply has been applied to the label.
        TestHost.waitFor(() -> status(fragment).equals(context.getString(StringIds.statusTriggerPulled)));
        assertEquals(context.getString(StringIds.statusTriggerPulled), status(fragment));
        // The poll body carries the transactionGuid argument as ModelGuid.
        assertTrue(backend.lastCall("FillingStatus").body.contains("ModelGuid=t-1"));
        // From here on, polls no longer return TRIGGER_PULLED while statuses are fed in directly
        // below.
        backend.answer("FillingStatus", "null");

        fragment.onStatusReceived("{\"Status\":\"STARTED\",\"Code\":0}");
        assertEquals(context.getString(StringIds.statusStarted), status(fragment));
        fragment.onStatusReceived("{\"Status\":\"COMPLETED\",\"Code\":0}");
        assertEquals(context.getString(StringIds.statusCompleted), status(fragment));
        // After COMPLETED, a STARTED status with code 7 leaves the label at the completed text.
        fragment.onStatusReceived("{\"Status\":\"STARTED\",\"Code\":7}");
        assertEquals(context.getString(StringIds.statusCompleted), status(fragment));

        // An empty status with code 1023 shows a dialog whose positive button leads to the
        // stations tabs.
        fragment.onStatusReceived("{\"Status\":\"\",\"Code\":1023}");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.btn_positive).performClick();
        assertEquals("STATIONS_VIEW_TABS_FRAGMENT", host.shownTag);
    }

    @Test
    public void aReceivedReceiptOpensTheReceipt() throws Exception {
        backend.answer("GetLastReceipt", "{\"Guid\":\"t-1\",\"Receipt\":\"Diesel 20 l\"}");
        RefuelStatusFragment fragment = open(pump("Diesel"), false);
        fragment.onStatusReceived("{\"Status\":\"RECEIPT_RECEIVED\",\"Code\":0}");
        // The label changes as soon as the status arrives, before the receipt fetch finishes.
        assertEquals(context.getString(StringIds.statusReceiptReceived), status(fragment));
        TestHost.waitFor(() -> "RECEIPT_FRAGMENT".equals(host.shownTag));
        // The receipt screen receives the status screen's transaction GUID.
        assertEquals("t-1", host.getSupportFragmentManager().findFragmentByTag("RECEIPT_FRAGMENT")
                .getArguments().getString("transactionGuid"));
    }

    @Test
    public void aWashPumpShowsTheWashTexts() {
        // A pump identified as Wash switches the title and the status labels to the wash texts.
        RefuelStatusFragment fragment = open(pump("Wash"), false);
        assertEquals(context.getString(StringIds.washToolbarTitle), host.title);
        fragment.onStatusReceived("{\"Status\":\"TRIGGER_PULLED\",\"Code\":0}");
        assertEquals(context.getString(StringIds.washStatusTriggerPulled), status(fragment));
        fragment.onStatusReceived("{\"Status\":\"STARTED\",\"Code\":0}");
        assertEquals(context.getString(StringIds.washStatusStarted), status(fragment));
    }

    @Test
    public void stopChargingStopsTheSessionAndReturnsToStations() throws Exception {
        // A ChargingPoint is passed where open expects a FuelPump, so it is a FuelPump subtype.
        ChargingPoint point = new ChargingPoint();
        point.setPumpIdentifier("OICP");
        RefuelStatusFragment fragment = open(point, true);
        // The charging label is shown on opening, without any poll reply.
        assertEquals(context.getString(StringIds.statusCharging), status(fragment));
        Button stop = fragment.requireView().findViewById(ViewIds.actionButton);
        assertEquals(View.VISIBLE, stop.getVisibility());

        // The answer is set before the click, so the stop request gets the success reply.
        backend.answer("AuthorizeRemoteStop", "{\"Status\":\"success\"}");
        stop.performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The stop request carries the evseId argument as EvseId.
        assertTrue(backend.lastCall("AuthorizeRemoteStop").body.contains("EvseId=E-1"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.btn_positive).performClick();
        assertEquals("STATIONS_VIEW_TABS_FRAGMENT", host.shownTag);
    }

    @Test
    public void leavingTheScreenStopsThePoll() throws Exception {
        backend.answer("FillingStatus", "{\"Status\":\"TRIGGER_PULLED\",\"Code\":0}");
        open(pump("Diesel"), false);
        TestHost.waitFor(() -> backend.lastCall("FillingStatus") != null);
        // The host leaves the screen and goes offline, so a poll still running would fail and
        // raise a dialog.
        host.leaveAndGoOffline();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no poll left to warn of the network
    }

    @Test
    public void aPauseAfterStoppingChargingFetchesNoReceipt() throws Exception {
        ChargingPoint point = new ChargingPoint();
        point.setPumpIdentifier("OICP");
        RefuelStatusFragment fragment = open(point, true);
        backend.answer("AuthorizeRemoteStop", "{\"Status\":\"success\"}");
        ((Button) fragment.requireView().findViewById(ViewIds.actionButton)).performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Pausing and resuming after the stop must neither start a receipt fetch nor dismiss the
        // stop dialog.
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
        // The sleep and the idle give any request posted on resume time to reach the server before
        // the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(backend.lastCall("GetLastReceipt"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aMissingReceiptShowsThePrompt() throws Exception {
        RefuelStatusFragment fragment = open(pump("Diesel"), false);
        // No GetLastReceipt answer is set, so the fake replies "null" and the receipt prompt must
        // appear.
        fragment.onStatusReceived("{\"Status\":\"RECEIPT_RECEIVED\",\"Code\":0}");
        TestHost.waitFor(() -> backend.lastCall("GetLastReceipt") != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertTrue(Screens.contains(prompt.getWindow().getDecorView(), context.getString(StringIds.receiptPromptTitle)));
    }
}
