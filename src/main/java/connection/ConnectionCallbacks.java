/*
 * Listener for connection outcomes: connection with a hint bundle, failure with a
 * ConnectionResult, or suspension with a cause and a remote flag.
 */
package connection;

import android.os.Bundle;

public interface ConnectionCallbacks {

    void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);

    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause, boolean remote);
}
