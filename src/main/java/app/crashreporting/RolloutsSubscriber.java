package app.crashreporting;

import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

/**
 * Listens for rollouts on behalf of the session's user metadata; RolloutsNotifier registers it.
 */
public class RolloutsSubscriber {
  /**
   * The session's user metadata this subscriber was made for.
   */
  private final UserMetadata userMetadata;

  public RolloutsSubscriber(UserMetadata userMetadata) {
    this.userMetadata = userMetadata;
  }
}
