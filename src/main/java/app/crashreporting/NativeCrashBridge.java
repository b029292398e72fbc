package app.crashreporting;

import app.crashmodel.SessionData;

/**
 * Native crash operations; all but the readiness check are keyed by session id.
 */
public interface NativeCrashBridge {
  SessionFileSet getSessionFiles(String sessionId);

  boolean isNativeCrashReady();

  void openSession(
      String sessionId, String reportPath, long startTimeEpoch, SessionData sessionData);

  boolean hasCrashDataForSession(String sessionId);
}
