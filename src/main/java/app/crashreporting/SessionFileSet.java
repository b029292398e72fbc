package app.crashreporting;

import java.io.File;

import app.crashmodel.CrashFiles;

/**
 * File locations for one session; an implementation may return null for any of them.
 */
public interface SessionFileSet {
  File getSessionDir();

  File getMetadataFile();

  File getReportsDir();

  CrashFiles.SessionFilesProvider getSessionFileProvider();

  File getAppMetadataFile();

  File getDeviceFile();

  File getEventsDir();
}
