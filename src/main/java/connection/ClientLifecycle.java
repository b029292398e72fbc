/*
 * Contract for a client that connects, disconnects, stops, reports its connection state, dumps
 * diagnostics to a writer, and takes API method tasks through enqueueTask, which returns a task.
 */
package connection;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface ClientLifecycle {
    void connect();

    void disconnect();

    void stop();

    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    boolean isConnected();

    com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl enqueueTask(com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl task);

}
