/*
 * Links crash-report user metadata to a remote-config analytics listener. Once metadata is ready,
 * a subscriber wrapping it is built and registered under the "firebase" key when the listener
 * becomes available through the Deferred.
 */
package app.crashreporting;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import app.remoteconfig.AnalyticsEventListener;

import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

public class RolloutsNotifier {

  private final Deferred<AnalyticsEventListener> deferredRemoteConfig;

  public RolloutsNotifier(Deferred<AnalyticsEventListener> deferredAnalyticsEventListener){
    this.deferredRemoteConfig = deferredAnalyticsEventListener;
  }

  private static void registerRolloutsSubscriber(
      RolloutsSubscriber rolloutsSubscriber, Provider comp) {
    ((AnalyticsEventListener) comp.get()).registerSubscriber("firebase", rolloutsSubscriber);
    CrashlyticsLogger.getInstance().debug("Registering RemoteConfig Rollouts subscriber");
  }

  public void onUserMetadataReady(UserMetadata userMetadata) {
    // Without metadata no subscriber is built and nothing is registered; the warning is the only
    // trace.
    if(userMetadata == null){
      CrashlyticsLogger.getInstance().warn("Didn't successfully register with UserMetadata for rollouts listener");
      return;
    }
    RolloutsSubscriber rolloutsSubscriber = new RolloutsSubscriber(userMetadata);

    // The subscriber is created now but registered only when the Deferred supplies the listener,
    // which may be later.
    deferredRemoteConfig.whenAvailable(comp -> registerRolloutsSubscriber(rolloutsSubscriber, comp));
  }
}
