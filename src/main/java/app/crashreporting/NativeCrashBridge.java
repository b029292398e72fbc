/*
 * Defines what crash reporting needs from a native crash component: a session's files, readiness,
 * opening a session and checking for crash data.
 */
package app.crashreporting;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public interface NativeCrashBridge {
  SessionFileSet getSessionFiles(String sessionId);

  boolean isNativeCrashReady();

  void openSession(
      String sessionId, String reportPath, long startTimeEpoch, StaticSessionData sessionData);

  boolean hasCrashDataForSession(String sessionId);
}
