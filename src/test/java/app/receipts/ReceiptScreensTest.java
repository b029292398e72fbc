/*
 * Checks that ReceiptListFragment pages through receipts. It must load a first page of 20, ask for
 * page 2 when scrolled to the end, and ask for no third page because page 2 held only 5. The test
 * runs its own JDK HttpServer on a loopback port, which answers each GetReceipts path with
 * generated receipts and records every request path. A minimal Host activity gives the fragment a
 * container and no-op implementations of the host interfaces. The server URL preference is written
 * before initBaseUrl reads it, so the app talks to that server.
 */
package app.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import host.HostActivityCallbacks;
import host.RefuelHost;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ReceiptScreensTest {

    /** The receipt screens' host: a plain activity with the host roles they cast it to. */
    public static class Host extends AppCompatActivity implements HostActivityCallbacks, RefuelHost {
        /**
         * Generated once per activity, so the container created in onCreate and the container used
         * by show carry the same id.
         */
        private final int containerId = View.generateViewId();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(containerId);
            setContentView(container);
        }

        /**
         * commitNow adds the fragment synchronously, so its views exist when the test looks them
         * up right after.
         */
        void show(Fragment fragment) {
            getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitNow();
        }

        /**
         * The host callbacks do nothing; the fragment only needs an activity that implements these
         * interfaces.
         */
        @Override public void selectTab(int index, boolean checked) { }
        @Override public void configureToolbar(boolean enabled, boolean toggleEnabled) { }
        @Override public void setToolbarVisibility(int visibility) { }
        @Override public void setToolbarTitle(String title) { }
        @Override public void logout(boolean deleteUser) { }
        @Override public void onBackKey() { }
        @Override public void returnToPreviousFragment(boolean refresh) { }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
    }

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread appends paths while the test thread reads
     * the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Page 1 gets 20 entries, page 2 gets 5, and every other path gets an empty list. A
            // request for /GetReceipts/3/20 would get 0 entries, but it would still be recorded
            // and would fail the assertion.
            int count = path.endsWith("/GetReceipts/1/20") ? 20 : path.endsWith("/GetReceipts/2/20") ? 5 : 0;
            StringBuilder body = new StringBuilder("{\"value\":[");
            for (int i = 0; i < count; i++) {
                // Each Guid joins the path and the index, so guids differ across pages; the first
                // entry of page 2 ends in /GetReceipts/2/200.
                body.append(i == 0 ? "" : ",").append("{\"Guid\":\"").append(path).append(i)
                        .append("\",\"UserId\":\"u\",\"StartDateTime\":\"2024-05-01T10:00:00\",\"EndDateTime\":\"2024-05-01T10:05:00\","
                                + "\"Status\":\"COMPLETED\",\"Receipt\":\"Total\"}");
            }
            byte[] bytes = body.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            // The content length is the encoded byte count, which is the length the response body
            // must match.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The /WebAPI suffix becomes the prefix seen in every recorded path.
        PrefsUtils.putStringPref(RuntimeEnvironment.getApplication(), "user_server_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/WebAPI");
        PrefsUtils.putBooleanPref(RuntimeEnvironment.getApplication(), "is_mobile_device_key", true);
        PaymentConfig.initBaseUrl(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void receiptListAsksForTheNextPageOnlyAfterAFullPage() {
        Host host = Robolectric.setupActivity(Host.class);
        host.show(new ReceiptListFragment());
        RecyclerView list = host.findViewById(ViewIds.recycler_view);
        // Page 1 has arrived once the adapter holds 20 items.
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        // Scrolling far past the end brings the last row into view, which leads the list to ask
        // for the next page.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        // The second scroll reaches the end again at 25 items. Page 2 held fewer than 20, so no
        // third request may follow, which the exact request list checks.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("/WebAPI/api/controllers/receipt/GetReceipts/1/20",
                "/WebAPI/api/controllers/receipt/GetReceipts/2/20"), requests);
    }

    /** Runs the main looper until the condition holds, as the answers come from the server's thread. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives the condition ten seconds of wall time before the assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs callbacks that were posted after the server's reply was
            // handled on another thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
