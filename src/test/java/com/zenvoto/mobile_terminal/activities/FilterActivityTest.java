/*
 * Exercises FilterActivity under Robolectric against a local HttpServer that answers the products
 * request with one diesel product. Each test seeds preferences and opens the screen through
 * open(), which waits until the spinner holds the loaded products. It then checks the switches and
 * seek bar, and what the screen writes back to preferences when text_five is clicked. Before each
 * test, PaymentConfig.paymentMethod is pointed at the server so the screen's request reaches it.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /**
     * A single product, so the spinner open() waits for ends up with one entry more than the list,
     * 2 in all.
     */
    private static final String PRODUCTS = "[{\"Guid\":\"g1\",\"AdditionalProductText\":\"Diesel\","
            + "\"ProductCode\":\"D1\",\"UnitMeasure\":\"L\",\"UnitPrice\":\"1.5\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** Serves the product list the screen loads, on a free loopback port. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/controllers/station/GetProductsForStations", exchange -> {
            byte[] body = PRODUCTS.getBytes(StandardCharsets.UTF_8);
            // The length sent with the headers must match the body written next, and close ends
            // the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The screen's base address becomes the loopback server with the port it was given.
        PaymentConfig.paymentMethod = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    private FilterActivity open() throws InterruptedException {
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class).setup();
        Spinner spinner = controller.get().findViewById(ViewIds.spinner);
        // The products arrive asynchronously, so this polls up to 100 times 50 ms, about 5 s,
        // idling the main looper each time so the spinner update is delivered.
        for (int i = 0; i < 100 && spinner.getCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the products never arrived in time.
        assertEquals(2, spinner.getCount());
        return controller.get();
    }

    private boolean checked(Activity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    @Test
    public void radiusSearchWithoutAStoredPositionFallsBackToAllStationsWithoutCharging() throws InterruptedException {
        // Radius search is stored, but no user_latitude or user_longitude, so there is no position
        // to search around.
        PrefsUtils.putStringPref(app, "filter_search_method", "user_loc_stations_search");
        PrefsUtils.putBooleanPref(app, "charging_stations_available", true);
        FilterActivity activity = open();

        // Without a position the screen switches to the all-stations choice (switch_four) and
        // hides the radius frame.
        assertTrue(checked(activity, ViewIds.switch_four));
        assertFalse(checked(activity, ViewIds.switch_third));
        assertEquals(View.GONE, activity.findViewById(ViewIds.frame_three).getVisibility());
        // The charging switch is also turned off and disabled, even though charging stations are
        // available.
        assertFalse(checked(activity, ViewIds.switch_first));
        assertFalse(activity.findViewById(ViewIds.switch_first).isEnabled());
        // The fallback search method is already written to preferences when the screen opens.
        assertEquals("all_stations_search", PrefsUtils.getStringPref(app, "filter_search_method"));

        // Clicking text_five saves the filters: radius 0, charging off, and no fuel type.
        activity.findViewById(ViewIds.text_five).performClick();
        assertEquals(0, PrefsUtils.getIntPref(app, "radius_search_value"));
        assertFalse(PrefsUtils.getBooleanPref(app, "charging_stations_active"));
        assertEquals("no_selection", PrefsUtils.getStringPref(app, "fuel_type_search_value"));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("filters_changed", result.getStringExtra("filter_status"));
        // The result intent carries filters_changed while the result code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void defaultFilteringOpensWith300KmWithoutAStoredRadius() throws InterruptedException {
        PrefsUtils.putStringPref(app, "user_latitude", "48.1");
        PrefsUtils.putStringPref(app, "user_longitude", "11.5");
        // Default filtering is on and no radius_search_value is stored.
        PrefsUtils.putBooleanPref(app, "is_default_filtering", true);
        FilterActivity activity = open();

        assertTrue(checked(activity, ViewIds.switch_third));
        // With no stored radius the seek bar starts at 300.
        assertEquals(300, ((SeekBar) activity.findViewById(ViewIds.seek_bar)).getProgress());
    }

    @Test
    public void radiusSearchAroundTheUserIsCappedAt500KmWhileChargingStationsAreOn() throws InterruptedException {
        PrefsUtils.putStringPref(app, "user_latitude", "48.1");
        PrefsUtils.putStringPref(app, "user_longitude", "11.5");
        PrefsUtils.putStringPref(app, "filter_search_method", "user_loc_stations_search");
        PrefsUtils.putIntPref(app, "radius_search_value", 120);
        PrefsUtils.putStringPref(app, "fuel_type_search_value", "D1");
        PrefsUtils.putBooleanPref(app, "charging_stations_available", true);
        PrefsUtils.putBooleanPref(app, "charging_stations_active", true);
        // The stored radius is 120 km around the user, with diesel D1 chosen and charging stations
        // on.
        FilterActivity activity = open();

        SeekBar seekBar = activity.findViewById(ViewIds.seek_bar);
        assertTrue(checked(activity, ViewIds.switch_third));
        // While charging stations are on, the seek bar maximum is 500, and the stored 120 fits
        // within it, so it is kept.
        assertEquals(500, seekBar.getMax());
        assertEquals(120, seekBar.getProgress());
        ((SwitchCompat) activity.findViewById(ViewIds.switch_first)).setChecked(false);
        // Turning charging off raises the maximum to 1000.
        assertEquals(1000, seekBar.getMax());
        ((SwitchCompat) activity.findViewById(ViewIds.switch_first)).setChecked(true);
        // Turning charging back on resets the progress to 50, not the earlier 120.
        assertEquals(50, seekBar.getProgress());

        activity.findViewById(ViewIds.text_five).performClick();
        assertEquals("user_loc_stations_search", PrefsUtils.getStringPref(app, "filter_search_method"));
        // The 50 set by switching charging back on is what gets saved.
        assertEquals(50, PrefsUtils.getIntPref(app, "radius_search_value"));
        assertTrue(PrefsUtils.getBooleanPref(app, "charging_stations_active"));
        assertEquals("D1", PrefsUtils.getStringPref(app, "fuel_type_search_value"));
    }
}
