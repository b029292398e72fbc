/*
 * Maps one Result into an asynchronous result of another type; statuses pass through unchanged
 * unless transformStatus is overridden.
 */
package app.results;

import com.google.android.gms.common.api.Status;

public abstract class ResultTransform<R extends Result, S extends Result>
{
    public Status transformStatus(Status status)
    {
        return status;
    }
    
    public abstract AsyncResult<S> transform(R result);
}
