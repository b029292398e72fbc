/*
 * Checks three crash-reporting pieces on their own: a bridge that answers for a native crash
 * component arriving later, a notifier that subscribes to rollouts once remote config arrives, and
 * the logger's level filter. Later implements Deferred, so each test decides when a component
 * becomes available.
 */
package app.crashreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.remoteconfig.AnalyticsEventListener;

import com.google.firebase.crashlytics.internal.common.CrashlyticsBackgroundWorker;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.crashlytics.internal.persistence.FileStore;
import com.google.firebase.inject.Deferred;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    /** A component that arrives when the test hands it over. */
    private static final class Later<T> implements Deferred<T> {
        private final List<DeferredHandler<T>> handlers = new ArrayList<>();
        private T value;

        @Override
        public void whenAvailable(DeferredHandler<T> handler) {
            // A value that has already arrived is handed over at once; otherwise the handler waits
            // in the list.
            if (value != null) {
                // The provider reads the field when it is called, so it yields whatever arrive
                // stored.
                handler.handle(() -> value);
            } else {
                handlers.add(handler);
            }
        }

        /**
         * Stores the component before calling the queued handlers, so both they and later
         * whenAvailable calls see it. The list is not cleared, so a second arrive would call the
         * same handlers again.
         */
        void arrive(T component) {
            value = component;
            for (DeferredHandler<T> handler : handlers) {
                handler.handle(() -> value);
            }
        }
    }

    /**
     * Records each session it is asked to open and reports crash data only for the session id
     * "crashed".
     */
    private static final class NativeComponent implements NativeCrashBridge {
        final List<String> opened = new ArrayList<>();

        @Override
        public SessionFileSet getSessionFiles(String sessionId) {
            return null;
        }

        @Override
        public boolean isNativeCrashReady() {
            return true;
        }

        @Override
        public void openSession(String sessionId, String reportPath, long startTimeEpoch, StaticSessionData sessionData) {
            opened.add(sessionId);
        }

        @Override
        public boolean hasCrashDataForSession(String sessionId) {
            return sessionId.equals("crashed");
        }
    }

    @Test
    public void bridgeAnswersEmptyUntilTheNativeComponentArrivesThenHandsOn() {
        Later<NativeCrashBridge> later = new Later<>();
        DeferredNativeBridge bridge = new DeferredNativeBridge(later);
        // Opened before the component exists; the last assertion shows the bridge passes this call
        // on once the component arrives.
        bridge.openSession("s1", "reports", 0L, null);

        // Until then the bridge answers false, and it returns a session file set whose directory
        // is null rather than a null set.
        assertFalse(bridge.isNativeCrashReady());
        assertFalse(bridge.hasCrashDataForSession("crashed"));
        assertNull(bridge.getSessionFiles("s1").getSessionDir());

        NativeComponent component = new NativeComponent();
        later.arrive(component);
        assertTrue(bridge.isNativeCrashReady());
        assertTrue(bridge.hasCrashDataForSession("crashed"));
        // The early openSession for s1 reached the component exactly once.
        assertEquals(List.of("s1"), component.opened);
    }

    @Test
    public void rolloutsSubscriberIsRegisteredForFirebaseOnceRemoteConfigArrives() {
        Context context = RuntimeEnvironment.getApplication();
        UserMetadata metadata = new UserMetadata("session", new FileStore(context), new CrashlyticsBackgroundWorker(Runnable::run));
        List<String> namespaces = new ArrayList<>();
        Later<AnalyticsEventListener> remoteConfig = new Later<>();
        RolloutsNotifier notifier = new RolloutsNotifier(remoteConfig);

        // A null metadata call must neither throw nor register anything.
        notifier.onUserMetadataReady(null);
        notifier.onUserMetadataReady(metadata);
        // Nothing is registered while remote config has not yet arrived.
        assertTrue(namespaces.isEmpty());
        // The listener that arrives records each namespace it is asked to subscribe under.
        remoteConfig.arrive((namespace, subscriber) -> namespaces.add(namespace));

        // There is exactly one subscription, under the "firebase" namespace.
        assertEquals(List.of("firebase"), namespaces);
    }

    @Test
    public void loggerWritesInfoAndAboveUnderItsTag() {
        // Debug lies below the logged level and leaves no entry.
        CrashlyticsLogger.getInstance().debug("hidden");
        CrashlyticsLogger.getInstance().warn("shown");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        // Only the warning is logged under the FirebaseCrashlytics tag.
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }
}
