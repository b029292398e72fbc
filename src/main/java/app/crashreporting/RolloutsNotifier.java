package app.crashreporting;

import app.deferred.DeferredComponent;
import app.deferred.DeferredProvider;

import app.remoteconfig.AnalyticsEventListener;

import app.metadata.UserMetadata;

public class RolloutsNotifier {

  private final DeferredProvider<AnalyticsEventListener> deferredRemoteConfig;

  public RolloutsNotifier(DeferredProvider<AnalyticsEventListener> deferredAnalyticsEventListener){
    this.deferredRemoteConfig = deferredAnalyticsEventListener;
  }

  private static void registerRolloutsSubscriber(
      RolloutsSubscriber rolloutsSubscriber, DeferredComponent comp) {
    ((AnalyticsEventListener) comp.get()).registerSubscriber("firebase", rolloutsSubscriber);
    CrashlyticsLogger.getInstance().debug("Registering RemoteConfig Rollouts subscriber");
  }

  /**
   * Null metadata only logs a warning; no subscriber is created or registered.
   */
  public void onUserMetadataReady(UserMetadata userMetadata) {
    if(userMetadata == null){
      CrashlyticsLogger.getInstance().warn("Didn't successfully register with UserMetadata for rollouts listener");
      return;
    }
    RolloutsSubscriber rolloutsSubscriber = new RolloutsSubscriber(userMetadata);

    // Registration runs inside the whenAvailable callback, not directly in this method.
    deferredRemoteConfig.whenAvailable(comp -> registerRolloutsSubscriber(rolloutsSubscriber, comp));
  }
}
