/*
 * Wraps android.util.Log with a fixed tag and a minimum level, and provides one shared instance
 * for crash reporting. Each level has a message-only overload that passes a null throwable to the
 * two-argument form, and that form writes only when isLoggable allows the level.
 */
package app.crashreporting;

import android.util.Log;

public class CrashlyticsLogger {
  static final CrashlyticsLogger defaultLogger = new CrashlyticsLogger("FirebaseCrashlytics");
  private final String tag;
  private int minLevel;

  public CrashlyticsLogger(String str) {
    this.tag = str;
    this.minLevel = Log.INFO;
  }

  private boolean isLoggable(int i) {
    // A level passes if it is at or above minLevel, which is INFO from the constructor, or if the
    // platform reports the tag as loggable at that level. So info, warn and error always print,
    // and debug and verbose print only when the tag is enabled.
    return this.minLevel <= i || Log.isLoggable(this.tag, i);
  }

  public static CrashlyticsLogger getInstance() {
    return defaultLogger;
  }

  public void debug(String str) {
    debug(str, null);
  }

  public void debug(String str, Throwable th) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(this.tag, str, th);
    }
  }

  public void error(String str) {
    error(str, null);
  }

  public void error(String str, Throwable th) {
    if (isLoggable(Log.ERROR)) {
      Log.e(this.tag, str, th);
    }
  }

  public void info(String str) {
    info(str, null);
  }

  public void info(String str, Throwable th) {
    if (isLoggable(Log.INFO)) {
      Log.i(this.tag, str, th);
    }
  }

  public void verbose(String str) {
    verbose(str, null);
  }

  public void verbose(String str, Throwable th) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(this.tag, str, th);
    }
  }

  public void warn(String str) {
    warn(str, null);
  }

  public void warn(String str, Throwable th) {
    if (isLoggable(Log.WARN)) {
      Log.w(this.tag, str, th);
    }
  }
}
