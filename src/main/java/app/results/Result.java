/*
 * Any value that reports a Status; ResultCallbacks uses it to choose success or failure.
 */
package app.results;

import com.google.android.gms.common.api.Status;

public abstract interface Result
{
    public abstract Status getStatus();
}
