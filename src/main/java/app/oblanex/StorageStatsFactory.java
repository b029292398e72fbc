package app.oblanex;

import android.content.Context;

import inject.ValueProvider;

@SuppressWarnings({"unchecked", "rawtypes", "cast"})
public final class StorageStatsFactory implements ValueProvider {
  private final ValueProvider contextProvider;

  private final ValueProvider sizeCalculatorProvider;

  public StorageStatsFactory(ValueProvider contextProvider,
      ValueProvider sizeCalculatorProvider) {
    this.contextProvider = contextProvider;
    this.sizeCalculatorProvider = sizeCalculatorProvider;
  }

  // Builds a new StorageStats on every call. contextProvider must be a ContextProvider, or the
  // cast throws ClassCastException.
  @Override
  public final Object get() {
    Context context = ((ContextProvider) contextProvider).getContext();
    Object sizeCalculator = sizeCalculatorProvider.get();
    return new StorageStats(context, (AssetPackSizeCalculator) sizeCalculator);
  }
}
