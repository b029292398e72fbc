/*
 * Serves a single card from a local HTTP server and checks how the fuel-card list shows it and
 * which flags it writes. The server's URL is stored in the preferences, and PaymentConfig reads it
 * before the fragment is attached to a host activity, so the fragment's request reaches this
 * server. The test then waits for the single row, reads its title and subtitle, and checks two
 * boolean preferences. The server is stopped whatever the outcome.
 */
package jobs.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zenvoto.mobile_terminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.cards.FleetCardFragment;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.receipts.ReceiptScreensTest;
import res.ViewIds;
import testsupport.Backend;

/**
 * The fuel-card rows for a card the seeded users don't have: no licence plate (the number is shown)
 * and no expiry date; as the default card, its PIN and mileage flags become the global settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FleetCardConversionTest {

    @Test
    public void aCardWithoutPlateOrExpiryShowsItsNumberAndSetsTheDefaultFlags() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The answer has number 7000456, an empty plate and IsDefault true. The assertions
            // therefore expect the number as the title and an empty subtitle.
            byte[] body = ("{\"fleetCards\":[{\"Guid\":\"g2\",\"Number\":\"7000456\",\"RequestMileage\":true,\"RequestPIN\":false,"
                    + "\"VehicleLicensePlate\":\"\",\"IsDefault\":true}],\"onlineCards\":[]}").getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, not the string length, so
            // the fixed-length response matches what is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            PrefsUtils.putStringPref(RuntimeEnvironment.getApplication(), "user_server_url", "http://127.0.0.1:" + server.getAddress().getPort());
            PrefsUtils.putBooleanPref(RuntimeEnvironment.getApplication(), "default_fleet_card_set", true);
            // The URL must already be in the preferences when initBaseUrl reads them. If these
            // lines were swapped, the request would go elsewhere.
            PaymentConfig.initBaseUrl(RuntimeEnvironment.getApplication());
            ReceiptScreensTest.Host host = Robolectric.setupActivity(ReceiptScreensTest.Host.class);
            // commitNow attaches the fragment synchronously, so its view, and with it the card
            // list, exists on the next line.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FleetCardFragment()).commitNow();
            RecyclerView list = host.findViewById(ViewIds.cardList);
            Backend.await(() -> list.getChildCount() == 1);

            assertEquals("7000456", ((TextView) list.getChildAt(0).findViewById(R.id.tv_payment_title)).getText().toString());
            assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.tv_payment_subtitle)).getText().toString());
            // RequestPIN false in the answer is expected to appear as ignore_pin_flag true, and
            // RequestMileage true as request_mileage true.
            assertTrue(PrefsUtils.getBooleanPref(host, "ignore_pin_flag"));
            assertTrue(PrefsUtils.getBooleanPref(host, "request_mileage"));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails. Zero means no
            // delay for open exchanges.
            server.stop(0);
        }
    }
}
