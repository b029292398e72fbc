/*
 * Builds a new StorageStats on each get() call from the ContextProvider's Context and the object
 * the second provider returns. That object must be an AssetPackSizeCalculator or the cast throws
 * ClassCastException.
 */
package app.oblanex;

import android.content.Context;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes", "cast"})
public final class StorageStatsFactory implements Provider {
  private final Provider contextProvider;

  private final Provider sizeCalculatorProvider;

  public StorageStatsFactory(Provider contextProvider,
      Provider sizeCalculatorProvider) {
    this.contextProvider = contextProvider;
    this.sizeCalculatorProvider = sizeCalculatorProvider;
  }

  @Override
  public final Object get() {
    Context context = ((ContextProvider) contextProvider).getContext();
    // Asked once per get(), so each StorageStats gets whatever calculator the provider yields at
    // that moment.
    Object sizeCalculator = sizeCalculatorProvider.get();
    return new StorageStats(context, (AssetPackSizeCalculator) sizeCalculator);
  }
}
