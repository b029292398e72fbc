/*
 * Calls two Kotlin top-level functions from Java through their generated Kt facade classes.
 * invokeUndeliveredHandlerCatching runs a handler on an element and returns null when the handler
 * succeeds. When the handler fails and no exception is passed in, it wraps the failure as the
 * cause of a new UndeliveredElementException. When an existing exception is passed in, the new
 * failure is added to it as suppressed and that same exception is returned.
 * createMissingDispatcher throws an IllegalStateException with a fixed message prefix when given
 * no cause, and rethrows the cause it is given.
 */
package dispatch.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class DispatchMainTest {
    @Test
    public void handlerFailuresAreWrappedAndLaterOnesSuppressed() {
        IllegalStateException first = new IllegalStateException("first");
        IllegalStateException second = new IllegalStateException("second");
        Function1<String, Unit> ok = element -> Unit.INSTANCE;
        Function1<String, Unit> failsFirst = element -> { throw first; };
        Function1<String, Unit> failsSecond = element -> { throw second; };

        // A handler that returns normally yields null, meaning nothing to report.
        assertNull(UndeliveredElementKt.invokeUndeliveredHandlerCatching(ok, "fuel", null));
        UndeliveredElementException wrapped = UndeliveredElementKt.invokeUndeliveredHandlerCatching(failsFirst, "fuel", null);
        assertSame(first, wrapped.getCause());
        // Passing the earlier exception back in returns that same object, not a new wrapper.
        assertSame(wrapped, UndeliveredElementKt.invokeUndeliveredHandlerCatching(failsSecond, "fuel", wrapped));
        // The second failure is kept as the first suppressed exception of the wrapper.
        assertEquals(second, wrapped.getSuppressed()[0]);
    }

    @Test
    public void aMissingMainDispatcherIsReported() {
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> MainDispatchersKt.createMissingDispatcher(null, null));
        assertEquals(true, missing.getMessage().startsWith("Module with the Main dispatcher is missing"));
        RuntimeException cause = new RuntimeException("factory failed");
        // With a cause given, that exact exception is what escapes, whatever the second argument
        // is.
        assertSame(cause, assertThrows(RuntimeException.class, () -> MainDispatchersKt.createMissingDispatcher(cause, "hint")));
    }
}
