package app.results;

/**
 * Receives a finished result; ResultCallbacks and AsyncResult build on it.
 */
public interface ResultCallback<R extends Result>
{
    /**
     * Gets the result as its Result subtype R, so no cast is needed.
     */
    void onResult(R result);
}
