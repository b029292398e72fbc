/*
 * Holds one ExecutorService, built once when the class loads with a NumberedThreadFactory labelled
 * GAC_Executor, and returns that same instance to every caller.
 */
package connection;

import java.util.concurrent.ExecutorService;

public final class GacExecutors {

    private static final ExecutorService executor = com.google.android.gms.internal.base.zat.zaa().zac(2, new com.google.android.gms.common.util.concurrent.NumberedThreadFactory("GAC_Executor"), 2);

    public static ExecutorService getExecutor() {
        return executor;
    }

}
