package app.oblanex;

import android.content.Context;

import javax.inject.Provider;

/**
 * Provides the context that the calculator and storage-stats factories read.
 */
@SuppressWarnings("rawtypes")
public final class ContextProvider implements Provider {
  /**
   * Raw Provider, so get returns the context as an Object and callers cast it.
   */
  private final Context context;

  public ContextProvider(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  @Override
  public Object get() {
    // Always the context given at construction.
    return getContext();
  }
}
