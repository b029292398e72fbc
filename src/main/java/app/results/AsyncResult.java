/*
 * Abstract pending result that delivers a value of some Result subtype to a ResultCallback and its
 * Status to a StatusCallback.
 */
package app.results;

import com.google.android.gms.common.api.Status;

public abstract class AsyncResult<R extends Result>
{
    public abstract void setResultCallback(ResultCallback<? super R> callback);

    public abstract void setStatusCallback(StatusCallback statusCallback);

    public static interface StatusCallback
    {
        void onStatus(Status status);
    }
}
