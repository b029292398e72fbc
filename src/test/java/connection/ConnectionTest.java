/*
 * Checks two helpers that work with Google Play services API types under Robolectric. One test
 * wraps a GoogleApi client in ConnectionlessClientAdapter and expects the main looper from it,
 * while connect and isConnected throw UnsupportedOperationException. The other runs a task on
 * GacExecutors' executor and reads the name of the thread it ran on.
 */
package connection;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Test
    public void adapterHandsOnTheLooperAndRefusesConnections() {
        // A minimal Api from an anonymous client builder and a fresh client key, just enough to
        // construct the GoogleApi below.
        Api<Api.ApiOptions.NoOptions> api = new Api<>("test", new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
        }, new Api.ClientKey<>());
        GoogleApi<Api.ApiOptions.NoOptions> client = new GoogleApi<>(RuntimeEnvironment.getApplication(), api,
                Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS) {
        };
        ConnectionlessClientAdapter adapter = new ConnectionlessClientAdapter(client);

        assertSame(Looper.getMainLooper(), adapter.getLooper());
        // Both connection calls must throw, so no caller can treat the adapter as a live
        // connection.
        assertThrows(UnsupportedOperationException.class, adapter::connect);
        assertThrows(UnsupportedOperationException.class, adapter::isConnected);
    }

    @Test
    public void gacExecutorRunsWorkOnItsOwnThreads() throws Exception {
        // The task returns its own thread's name; the 5 second timeout makes a stuck executor fail
        // the test instead of hanging it.
        String thread = GacExecutors.getExecutor().submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
        // The thread name doubles as the failure message.
        assertTrue(thread, thread.startsWith("GAC_Executor"));
    }
}
