/*
 * Supplies a new AssetPackSizeCalculator on each get() call, taking the Context from
 * contextProvider, which must be a ContextProvider or the cast throws ClassCastException.
 */
package app.oblanex;

import android.content.Context;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes", "cast"})
public final class AssetPackSizeCalculatorProvider implements Provider {
  private final Provider contextProvider;

  public AssetPackSizeCalculatorProvider(Provider contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public final Object get() {
    Context context = ((ContextProvider) contextProvider).getContext();
    return new AssetPackSizeCalculator(context);
  }
}
