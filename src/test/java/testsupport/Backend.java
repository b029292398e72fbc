package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.auth.VolleyQueueHolder;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import backend.LocalBackend;
import res.StringIds;

/**
 * Starts the local backend for one test on a free loopback port and points the app's server-URL
 * setting at it, the way a user's override of that setting would.
 */
public final class Backend extends ExternalResource {
    public LocalBackend server;
    public Application app;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LocalBackend.start(app.getString(StringIds.basicAuthToken));
        // The same device id in both places, so the backend sees one device whichever one the app
        // reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PrefsUtils.putStringPref(app, "device_id_key", "device-1");
        PrefsUtils.putStringPref(app, "user_server_url", server.baseUrl());
        // Runs after the server URL is stored, so the payment settings pick up the local server.
        PaymentConfig.initBaseUrl(app);
        // The shared queue keeps the context it was built with; each test has its own application.
        Field queue = VolleyQueueHolder.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // A null instance makes the next use build a queue on this test's application.
        queue.set(null, null);
        // So does the local broadcast manager, with the receivers of earlier tests' screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // getInstance builds a new manager when this field is null.
        broadcasts.set(null, null);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive there. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock limit of 15 s; the condition is checked after each idle, so an already-true
        // condition returns after one pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // Gives the server and network threads time between idles without spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
