/*
 * Records calls on listener interfaces through a dynamic proxy so tests can wait for them in order
 * of arrival. of builds the proxy; each call of a method not declared by Object is stored as its
 * name followed by its arguments. await polls that record through Backend.await and removes the
 * first matching call each time, so repeated calls of one name are taken one by one.
 */
package testsupport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records the calls made on listener interfaces it implements; their readiness checks answer true.
 */
public final class Calls {
    private final List<Object[]> calls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> T of(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Methods declared by Object are not recorded; equals compares identity with the other
            // object.
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
            // The list is locked because proxied listeners may be called on threads other than the
            // test thread.
            synchronized (calls) {
                Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                call[0] = method.getName();
                if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    }

    /** Waits for the next call of that name not yet taken, and returns its arguments. */
    public Object[] await(String name) {
        Object[][] found = new Object[1][];
        Backend.await(() -> (found[0] = take(name)) != null);
        return found[0];
    }

    private Object[] take(String name) {
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    // Returns the arguments without the name that heads the stored entry.
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
            return null;
        }
    }
}
