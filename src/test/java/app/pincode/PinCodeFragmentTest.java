/*
 * Drives the PIN screen (RefuelFragment) inside the TestHost activity against a FakeBackend. It
 * checks which PINs reach the AuthorizeCard endpoint, how the screen answers error codes in the
 * backend reply, and what an indoor receipt status opens. Before each test, openPinScreen points
 * the payment base URL at the fake server and then opens the fragment. Afterwards, stopBackend
 * closes the host before stopping the server. Replies are JSON bodies set per endpoint with
 * answer, and requests are inspected through lastCall.
 */
package app.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.FuelPump;
import app.model.GasStation;
import app.refuel.FakeBackend;
import app.refuel.RefuelStatusFragment;
import app.refuel.TestHost;
import res.StringIds;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class PinCodeFragmentTest {
    /**
     * Server, host and fragment are created anew for each test by openPinScreen.
     */
    private FakeBackend backend;
    private TestHost host;
    private RefuelFragment pinScreen;

    @Before
    public void openPinScreen() throws Exception {
        backend = new FakeBackend();
        Context context = RuntimeEnvironment.getApplication();
        // The URL preference must be written before initBaseUrl reads it, or requests would not
        // reach the fake server.
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        PaymentConfig.initBaseUrl(context);
        // The biometric offer was answered before, so a started transaction goes on at once.
        PrefsUtils.putBooleanPref(context, "pin_biometrics_auth_checked", true);

        GasStation station = new GasStation();
        station.setName("Alpha");
        FuelPump pump = new FuelPump();
        pump.setPumpIdentifier("Diesel");
        pump.setPumpNumber(3);
        Bundle args = new Bundle();
        // The fragment reads station, pump and product from these argument keys; an empty product
        // GUID is passed here.
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", pump);
        args.putString("product_guid", "");
        pinScreen = new RefuelFragment();
        pinScreen.setArguments(args);
        host = TestHost.start();
        // The tag given here is the value later compared with host.shownTag to tell whether the
        // PIN screen is still shown.
        host.open(pinScreen, "PIN_CODE_FRAGMENT");
    }

    @After
    public void stopBackend() {
        host.close();
        backend.stop();
    }

    private void submit(String pin) {
        // Moves the shadow clock two seconds ahead, so successive submits within one test are
        // spaced apart in time as the screen sees it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ((EditText) pinScreen.requireView().findViewById(ViewIds.pin_input)).setText(pin);
        pinScreen.requireView().findViewById(ViewIds.pin_submit_button).performClick();
    }

    @Test
    public void onlyAFourDigitPinIsAuthorizedAndStartsTheRefuelStatus() throws Exception {
        // The title is built from the pump number 3 set in openPinScreen.
        assertEquals("Pump 3", host.title);
        submit("123");
        // A three-digit PIN must cause neither a request nor a progress display. The short sleep
        // gives a stray request time to arrive before checking that none did.
        Thread.sleep(300);
        assertNull(backend.lastCall("AuthorizeCard"));
        assertEquals(0, host.progressShown);

        // The answer is set before the submit, so the first AuthorizeCard request already gets the
        // success reply with transaction t-1.
        backend.answer("AuthorizeCard", "{\"Status\":\"success\",\"TransactionGuid\":\"t-1\"}");
        submit("1234");
        TestHost.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT") != null);
        // FakeBackend URL-decodes the form body, so the PIN can be matched as plain text.
        assertTrue(backend.lastCall("AuthorizeCard").body.contains("PIN=1234"));
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT") instanceof RefuelStatusFragment);
    }

    @Test
    public void aWrongPinKeepsTheScreenOtherErrorsReturnToStations() throws Exception {
        // With code 1017, the dialog's positive button leaves the PIN screen shown; with code 1020
        // further down, it leads to the stations tabs instead.
        backend.answer("AuthorizeCard", "{\"Status\":\"failure\",\"Code\":1017,\"TransactionGuid\":\"\"}");
        submit("9999");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.btn_positive).performClick();
        assertEquals("PIN_CODE_FRAGMENT", host.shownTag);

        // Clearing the recorded dialog makes the next waitFor wait for the dialog of the second
        // reply rather than finding the first one.
        ShadowAlertDialog.reset();
        backend.answer("AuthorizeCard", "{\"Status\":\"failure\",\"Code\":1020,\"TransactionGuid\":\"\"}");
        submit("9999");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.btn_positive).performClick();
        assertEquals("STATIONS_VIEW_TABS_FRAGMENT", host.shownTag);
    }

    @Test
    public void anIndoorReceiptWithoutDetailsOffersTheReceiptOptions() throws Exception {
        backend.answer("IndoorStatus", "{\"Status\":\"RECEIPT_RECEIVED\",\"Code\":0}");
        // Copies the setup arguments and adds the indoor ones, so the new fragment keeps the
        // station and pump.
        Bundle args = new Bundle(pinScreen.getArguments());
        args.putString("environment_in_use", "indoor");
        args.putBoolean("waiting_for_receipt", true);
        args.putString("transaction_match_code", "m-1");
        pinScreen = new RefuelFragment();
        pinScreen.setArguments(args);
        // Opening with waiting_for_receipt set makes the fragment ask IndoorStatus. Its
        // RECEIPT_RECEIVED reply carries no receipt details and must bring up the receipt options
        // dialog.
        host.open(pinScreen, "PIN_CODE_FRAGMENT");
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView title = ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.tv_title);
        assertEquals(host.getString(StringIds.receipt_options_title), title.getText().toString());
        // The negative button of that dialog leads to the receipt history screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.btn_negative).performClick();
        assertEquals("RECEIPT_HISTORY_FRAGMENT", host.shownTag);
    }
}
