package app.oblanex;

import android.content.Context;

/**
 * Storage figures of the app: its context and the calculator of the "oblanex" folder's size.
 */
final class StorageStats {
  private final Context context;
  private final AssetPackSizeCalculator sizeCalculator;

  StorageStats(Context context, AssetPackSizeCalculator sizeCalculator) {
    // Keeps the given context and calculator as they are.
    this.context = context;
    this.sizeCalculator = sizeCalculator;
  }
}
