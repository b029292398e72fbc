package app.oblanex;

import android.content.Context;

import inject.ValueProvider;

@SuppressWarnings({"unchecked", "rawtypes", "cast"})
public final class AssetPackSizeCalculatorProvider implements ValueProvider {
  private final ValueProvider contextProvider;

  public AssetPackSizeCalculatorProvider(ValueProvider contextProvider) {
    this.contextProvider = contextProvider;
  }

  // Returns a fresh calculator on every call. contextProvider must be a ContextProvider, or the
  // cast throws.
  @Override
  public final Object get() {
    Context context = ((ContextProvider) contextProvider).getContext();
    return new AssetPackSizeCalculator(context);
  }
}
