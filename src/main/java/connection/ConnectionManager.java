package connection;

import android.os.Bundle;

/**
 * Callback surface for connection state and resolution results, plus connect, disconnect and task
 * registration.
 */
public interface ConnectionManager {
    void onResolution(T0.b_2 result, U0.a_2 api, boolean optional);

    void onConnected(Bundle bundle);

    void onConnectionSuspended(int cause);

    void connect();

    void disconnect();

    boolean isConnected();

    public com.google.android.gms.common.api.internal.b_2 registerTask(com.google.android.gms.common.api.internal.b_2 task);

}
