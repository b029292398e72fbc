/*
 * Turns a single onResult call into onSuccess or onFailure, based on whether the result's Status
 * is a success. On failure, a Releasable result is released after onFailure returns. A
 * RuntimeException from release is logged as a warning rather than rethrown.
 */
package app.results;

import android.util.Log;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Status;

public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R>
{
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);

    @Override
    public final void onResult(R result)
    {
        Status status = result.getStatus();

        if(status.isSuccess())
        {
            onSuccess(result);
        }
        else
        {
            onFailure(status);

            // Successful results are not released here, so onSuccess keeps control of them.
            if(result instanceof Releasable)
                try
                {
                    ((Releasable) result).release();
                }
                catch (RuntimeException e)
                {
                    Log.w("ResultCallbacks", "Unable to release " + result, e);
                }
        }
    }
}
