package app.oblanex;

import android.content.Context;

import java.io.File;

final class AssetPackSizeCalculator {
  private final Context context;

  AssetPackSizeCalculator(Context context) {
    this.context = context;
  }

  /**
   * Total size in bytes of everything under the "oblanex" folder in the app's files directory.
   */
  long computeAssetPackSize() {
    return directorySize(new File(context.getFilesDir(), "oblanex"));
  }

  /**
   * Size of a file, or the summed size of all files below a directory.
   */
  private static long directorySize(final File directory) {
    // Plain files and missing paths end here. File.length() gives 0 for a path that does not
    // exist.
    if (!directory.isDirectory()) {
      return directory.length();
    }
    long length = 0;
    File[] listFiles = directory.listFiles();
    // listFiles() returns null on an I/O error or a denied directory, and that directory then
    // counts as 0 bytes.
    if (listFiles != null) {
      for (int i = 0; i < listFiles.length; i++) {
        length += directorySize(listFiles[i]);
      }
    }
    return length;
  }
}
