/*
 * Tests how the payment screen reacts to the address its web view reaches, running under
 * Robolectric against a FakeBackend. Before each test, the backend's url is stored as the server
 * preference and PaymentConfig is initialised from the same context. arriveAt opens the activity
 * with the payment page as redirect_url, checks that page was loaded, and then feeds a new address
 * to the web view's client. Each test then checks whether the activity is finishing, the
 * payment_status in its result intent, and how many AbortTransaction calls the backend recorded.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.refuel.FakeBackend;
import app.refuel.TestHost;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class SaferPayActivityTest {
    private static final String PAGE = "http://127.0.0.1/pay/123";
    private FakeBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new FakeBackend();
        Context context = RuntimeEnvironment.getApplication();
        // The preference is written before initBaseUrl runs with the same context; the
        // AbortTransaction counts below rely on the payment code reaching this backend.
        PrefsUtils.putStringPref(context, "user_server_url", backend.url());
        PaymentConfig.initBaseUrl(context);
    }

    @After
    public void stopBackend() {
        // Each test gets its own backend, so recorded calls never carry over between tests.
        backend.stop();
    }

    /** Opens the payment page and lets it arrive at the given address; returns the activity. */
    private SaferPayActivity arriveAt(String url) {
        Intent intent = new Intent().putExtra("redirect_url", PAGE);
        SaferPayActivity activity = Robolectric.buildActivity(SaferPayActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(ViewIds.webView);
        // The activity's first load must be the redirect_url page, so the callback below follows a
        // page the screen really opened.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Calls the web view client's onPageStarted directly with the new address and a null
        // favicon, in place of a real navigation.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        return activity;
    }

    private long aborts() {
        // Counts every recorded AbortTransaction call, so repeated aborts are seen.
        return backend.calls.stream().filter(call -> call.endpoint.equals("AbortTransaction")).count();
    }

    private static String paymentStatus(SaferPayActivity activity) {
        // Reads the status the activity put into the intent it set as its result.
        return shadowOf(activity).getResultIntent().getStringExtra("payment_status");
    }

    @Test
    public void theSuccessAddressReportsAPaidPayment() {
        SaferPayActivity activity = arriveAt(PAGE + "/success");
        assertTrue(activity.isFinishing());
        assertEquals("success", paymentStatus(activity));
        // A paid payment must not abort: lastCall gives null when no AbortTransaction call was
        // recorded.
        assertEquals(null, backend.lastCall("AbortTransaction"));
    }

    @Test
    public void theFailAndAbortAddressesCancelTheTransaction() throws Exception {
        for (String end : new String[] {"/fail", "/abort"}) {
            SaferPayActivity activity = arriveAt(PAGE + end);
            assertTrue(activity.isFinishing());
            assertEquals("cancel", paymentStatus(activity));
        }
        // Abort calls reach the backend asynchronously, so this polls until one call per failing
        // address, 2 in all, has arrived.
        TestHost.waitFor(() -> aborts() == 2);
        assertEquals(2, aborts());
    }

    @Test
    public void anyOtherAddressStaysOnThePage() {
        // A path such as /3ds neither succeeds nor fails, so the activity keeps running.
        assertFalse(arriveAt(PAGE + "/3ds").isFinishing());
    }
}
