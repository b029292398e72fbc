package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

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
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class RefuelPaymentFragmentTest {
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
        assertNotNull(((ImageView) fragment.requireView().findViewById(ViewIds.qrCodeImage)).getDrawable());
        TestHost.waitFor(() -> backend.lastCall("IndoorStatus") != null);
        assertTrue(backend.lastCall("IndoorStatus").body.contains("TransactionMatchCode=M-42"));
    }

    @Test
    public void waitingForAuthorizationOpensPinOrMileageOrAuthorizesOnce() throws Exception {
        open(false, false).onStatusReceived(WAITING);
        assertEquals("PIN_CODE_FRAGMENT", host.shownTag);
        Bundle pinArgs = host.getSupportFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT").getArguments();
        assertEquals("indoor", pinArgs.getString("environment_in_use"));
        assertEquals("M-42", pinArgs.getString("transaction_match_code"));

        open(false, true).onStatusReceived(WAITING);
        assertEquals("MILEAGE_FRAGMENT", host.shownTag);

        RefuelPaymentFragment direct = open(true, false);
        direct.onStatusReceived(WAITING);
        direct.onStatusReceived(WAITING);
        TestHost.waitFor(() -> backend.lastCall("AuthorizeIndoor") != null);
        Thread.sleep(300);
        assertEquals(1, backend.calls.stream().filter(call -> call.endpoint.equals("AuthorizeIndoor")).count());
        assertEquals("QRCODE_FRAGMENT", host.shownTag);
    }

    @Test
    public void anErrorCodeOrABadReplyShowsTheErrorAndLeadsToStations() {
        open(false, false).onStatusReceived("{\"Status\":\"\",\"Code\":1004}");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(ViewIds.btn_positive).performClick();
        assertEquals("STATIONS_VIEW_TABS_FRAGMENT", host.shownTag);

        ShadowAlertDialog.reset();
        open(false, false).onStatusReceived("not json");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
