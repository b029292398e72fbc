/*
 * Contract for an object that drives a connection and receives its events. It has connect,
 * disconnect and a state query, callbacks for connection, suspension and per-API resolution
 * results, and registerTask, which takes an API method task and returns a task.
 */
package connection;

import android.os.Bundle;

public interface ConnectionManager {
    void onResolution(com.google.android.gms.common.ConnectionResult result, com.google.android.gms.common.api.Api api, boolean optional);

    void onConnected(Bundle bundle);

    void onConnectionSuspended(int cause);

    void connect();

    void disconnect();

    boolean isConnected();

    public com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl registerTask(com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl task);

}
