package connection;

import java.util.concurrent.ExecutorService;

public final class GacExecutors {

    /**
     * Built once per class load and shared by every caller of getExecutor.
     */
    private static final ExecutorService executor = g1.n_2.a().b(2, new b1.c_2("GAC_Executor"), 2);

    public static ExecutorService getExecutor() {
        return executor;
    }

}
