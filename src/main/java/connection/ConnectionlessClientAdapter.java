package connection;

import android.os.Looper;

import com.google.android.gms.common.api.internal.Z_2;

/**
 * Forwards task submission and looper lookup to the wrapped client; every other connection method
 * still throws from the base class.
 */
public final class ConnectionlessClientAdapter extends connection.UnsupportedConnectionlessClient {

    private final U0.f_2 client;

    public ConnectionlessClientAdapter(U0.f_2 client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final <A extends U0.a_2.b_2, T extends com.google.android.gms.common.api.internal.b_2<? extends U0.k_2, A>> T g(T task) {
        // Hands the task straight to the wrapped client and returns whatever that client returns.
        return client.f(task);
    }

    @Override
    public final Looper h() {
        return client.j();
    }

    /**
     * Deliberately a no-op, so a status passed here is dropped rather than rejected.
     */
    @Override
    public final void m(Z_2 status) {
    }
}
