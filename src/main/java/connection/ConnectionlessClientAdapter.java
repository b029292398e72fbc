/*
 * Presents a GoogleApi instance as a GoogleApiClient, so code that expects a client can run API
 * method tasks without connecting. execute hands each task to the wrapped GoogleApi's doWrite and
 * returns what doWrite returns, and getLooper returns the wrapped instance's looper. zap ignores
 * its argument. The methods that UnsupportedConnectionlessClient overrides are final there, so
 * here they still throw UnsupportedOperationException.
 */
package connection;

import android.os.Looper;

import com.google.android.gms.common.api.internal.zada;

public final class ConnectionlessClientAdapter extends connection.UnsupportedConnectionlessClient {

    private final com.google.android.gms.common.api.GoogleApi<?> client;

    public ConnectionlessClientAdapter(com.google.android.gms.common.api.GoogleApi<?> client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final <A extends com.google.android.gms.common.api.Api.AnyClient, T extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl<? extends com.google.android.gms.common.api.Result, A>> T execute(T task) {
        return client.doWrite(task);
    }

    @Override
    public final Looper getLooper() {
        return client.getLooper();
    }

    @Override
    public final void zap(zada status) {
    }
}
