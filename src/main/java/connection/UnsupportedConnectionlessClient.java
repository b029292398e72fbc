/*
 * GoogleApiClient in which each overridden connection, listener and status method throws
 * UnsupportedOperationException with one fixed message, so any connection-style call on it fails
 * at once instead of doing nothing. Every override is final, so a subclass such as
 * ConnectionlessClientAdapter can add working methods, like execute and getLooper, but cannot make
 * any of these succeed. Nothing here holds connection state, which is why even queries throw
 * rather than answer.
 */
package connection;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class UnsupportedConnectionlessClient extends GoogleApiClient {
    /**
     * Every throw in this class uses this text, so changing it here changes the message for all of
     * them.
     */
    private final String unsupportedMessage = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";

    // The message is fixed; the argument is ignored.
    public UnsupportedConnectionlessClient(String message) {
    }

    /**
     * connect and disconnect throw instead of being no-ops, so a caller cannot go on as if the
     * client were connected.
     */
    @Override
    public final void connect() {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final void disconnect() {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    /**
     * Nothing is written to the writer; the call throws before touching any of its arguments.
     */
    @Override
    public final void dump(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    /**
     * The state query throws instead of returning false, so callers must not poll connection state
     * on this client.
     */
    @Override
    public final boolean isConnected() {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    /**
     * Registering or unregistering callbacks and failure listeners throws, so no listener can ever
     * be attached.
     */
    @Override
    public final void registerConnectionCallbacks(GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final void registerConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    // The remaining GoogleApiClient methods throw the same way.
    @Override
    public final ConnectionResult blockingConnect() {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // The timed overload also throws at once, without waiting for the timeout.
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    /**
     * Throws for any Api, null included, before looking at it; hasConnectedApi below behaves the
     * same way.
     */
    @Override
    public final ConnectionResult getConnectionResult(Api<?> api) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final PendingResult<Status> clearDefaultAccountAndReconnect() {
        // No PendingResult is ever created, because the call throws before any account or
        // reconnect work could start.
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final void reconnect() {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    /**
     * Throws for any activity, so this client cannot be handed to an activity's auto-manage
     * lifecycle.
     */
    @Override
    public final void stopAutoManage(FragmentActivity activity) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final void unregisterConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final boolean hasConnectedApi(Api<?> api) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final boolean isConnecting() {
        // Like isConnected, this state query throws instead of returning false.
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final boolean isConnectionCallbacksRegistered(GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        // Both registration queries throw instead of reporting false, since no listener can be
        // registered in the first place.
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override
    public final boolean isConnectionFailedListenerRegistered(GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }
}
