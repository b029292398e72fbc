package connection;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Base for clients that cannot hold a connection; every connection-related override throws, so a
 * subclass must override any method its API actually calls.
 */
public class UnsupportedConnectionlessClient extends U0.g_2 {
    private final String unsupportedMessage = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";

    // The message is fixed; the argument is ignored.
    public UnsupportedConnectionlessClient(String message) {
    }

    @Override // U0.g_2
    public final void d() {
        // Fails immediately with the fixed message for every call.
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override // U0.g_2
    public final void e() {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override // U0.g_2
    public final void f(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override // U0.g_2
    public final boolean i() {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override // U0.g_2
    public final void j(U0.g_2.c_2 connectionCallbacks) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override // U0.g_2
    public final void k(U0.g_2.b_2 connectionFailedListener) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }

    @Override // U0.g_2
    public final void l(U0.g_2.c_2 connectionCallbacks) {
        throw new UnsupportedOperationException(this.unsupportedMessage);
    }
}
