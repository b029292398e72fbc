package connection;

import android.os.Bundle;

/**
 * Receives connection results; the suspension callback also reports whether the cause was remote.
 */
public interface ConnectionCallbacks {

    void onConnectionFailed(T0.b_2 result);

    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause, boolean remote);
}
