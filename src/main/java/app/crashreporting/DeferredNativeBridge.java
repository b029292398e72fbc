/*
 * Stands in for a native crash component that becomes available later through a Deferred. When the
 * provider delivers the component, it is stored in an atomic reference. Until then, queries answer
 * with placeholder files or false, and openSession requests are handed to the Deferred so each one
 * runs against the component once it arrives. The availability callback and the query methods
 * share only that reference.
 */
package app.crashreporting;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public final class DeferredNativeBridge implements NativeCrashBridge {
  /**
   * Shared placeholder returned while no component is stored; every getter on it yields null, so
   * callers must handle null files and exit info.
   */
  private static final SessionFileSet emptyFiles = new NoOpSessionFiles();
  private final Deferred<NativeCrashBridge> nativeComponentProvider;
  /**
   * Null until the availability callback stores the component; atomic so that a store made on the
   * callback's thread is seen by callers on other threads.
   */
  private final AtomicReference<NativeCrashBridge> nativeComponent = new AtomicReference<>(null);

  public DeferredNativeBridge(Deferred<NativeCrashBridge> deferredNativeComponent) {
    this.nativeComponentProvider = deferredNativeComponent;
    // Registered in the constructor so the reference is filled as soon as the component exists,
    // with no later call needed.
    deferredNativeComponent.whenAvailable(this::onNativeComponentAvailable);
  }

  private void onNativeComponentAvailable(Provider deferredComponent) {
    CrashlyticsLogger.getInstance().debug("Crashlytics native component now available.");
    this.nativeComponent.set((NativeCrashBridge) deferredComponent.get());
  }

  @Override
  public SessionFileSet getSessionFiles(String sessionId) {
    NativeCrashBridge ncb = this.nativeComponent.get();
    return ncb == null ? emptyFiles : ncb.getSessionFiles(sessionId);
  }

  @Override
  public boolean isNativeCrashReady() {
    NativeCrashBridge ncb = this.nativeComponent.get();
    // False both when no component is stored yet and when the stored component reports that it is
    // not ready.
    return ncb != null && ncb.isNativeCrashReady();
  }

  @Override
  public void openSession(
      String sessionId, String reportPath, long startTimeEpoch, StaticSessionData sessionData) {
    CrashlyticsLogger.getInstance().verbose("Deferring native open session: " + sessionId);
    // Not gated on the reference: the Deferred runs this callback once the component is available,
    // so a session opened before then is still forwarded rather than dropped.
    this.nativeComponentProvider.whenAvailable(
        deferredComponent ->
            openSessionWhenReady(sessionId, reportPath, startTimeEpoch, sessionData, deferredComponent));
  }

  private static void openSessionWhenReady(
      String sessionId,
      String reportPath,
      long startTimeEpoch,
      StaticSessionData sessionData,
      Provider deferredComponent) {
    ((NativeCrashBridge) deferredComponent.get()).openSession(sessionId, reportPath, startTimeEpoch, sessionData);
  }

  @Override
  public boolean hasCrashDataForSession(String sessionId) {
    NativeCrashBridge ncb = this.nativeComponent.get();
    return ncb != null && ncb.hasCrashDataForSession(sessionId);
  }

  private static final class NoOpSessionFiles implements SessionFileSet {
    @Override
    public File getSessionDir() {
      return null;
    }

    @Override
    public File getMetadataFile() {
      return null;
    }

    @Override
    public File getReportsDir() {
      return null;
    }

    @Override
    public CrashlyticsReport.ApplicationExitInfo getApplicationExitInfo() {
      return null;
    }

    @Override
    public File getAppMetadataFile() {
      return null;
    }

    @Override
    public File getDeviceFile() {
      return null;
    }

    @Override
    public File getEventsDir() {
      return null;
    }
  }
}
