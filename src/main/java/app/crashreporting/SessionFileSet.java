/*
 * Describes where one session's crash data lives: its directory, metadata, reports, events, app
 * and device files, plus application exit info.
 */
package app.crashreporting;

import java.io.File;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

public interface SessionFileSet {
  File getSessionDir();

  File getMetadataFile();

  File getReportsDir();

  CrashlyticsReport.ApplicationExitInfo getApplicationExitInfo();

  File getAppMetadataFile();

  File getDeviceFile();

  File getEventsDir();
}
