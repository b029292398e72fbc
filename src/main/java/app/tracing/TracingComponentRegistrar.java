/*
 * Rewrites a Firebase registrar's component list so that each component with a name builds its
 * instance inside a trace section carrying that name. Unnamed components pass through unchanged,
 * and the returned list keeps the registrar's order and length.
 */
package app.tracing;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * Creates the component's instance inside a trace section named after the component.
     */
    private static Object runTraced(String traceName, Component<?> component, ComponentContainer container) {
        Object result;
        try {
            Tracer.beginTrace(traceName);
            result = component.getFactory().create(container);
        }
        finally {
            // Placed in finally so the section is closed even when the factory throws, keeping
            // begin and end calls paired on the thread.
            Tracer.endTrace();
        }
        return result;
    }

    /**
     * Wraps the factory of every named component so that its creation is traced.
     */
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> list = new ArrayList<>();
        for (Component<?> component: registrar.getComponents()) {
            String name = component.getName();
            Component<?> component2;
            // A null name would give no section label, so those components keep their own factory.
            if (name != null) {
                // The lambda captures the original component, so runTraced calls that component's
                // own factory rather than the new wrapper, and no recursion occurs.
                component2 = ((Component) component).withFactory((container) -> runTraced(name, component, container));
            } else {
                component2 = component;
            }
            list.add(component2);
        }
        return list;
    }
}
