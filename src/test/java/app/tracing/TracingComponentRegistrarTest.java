/*
 * Checks that TracingComponentRegistrar wraps a named Firebase component's factory so creating it
 * runs inside a trace section titled with the component's name. An unnamed component is passed
 * through as it was. The factory records ShadowTrace's open sections while it runs, which shows
 * the section is open only during creation.
 */
package app.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.components.Component;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TracingComponentRegistrarTest {
    @Test
    public void namedComponentsAreCreatedInsideATraceSection() {
        List<String> sectionsDuringCreation = new ArrayList<>();
        Component<String> named = Component.builder(String.class).name("greeting")
                .factory(container -> {
                    sectionsDuringCreation.addAll(ShadowTrace.getCurrentSections());
                    return "hello";
                }).build();
        Component<Integer> unnamed = Component.builder(Integer.class).factory(container -> 7).build();

        List<Component<?>> processed = new TracingComponentRegistrar().processRegistrar(() -> List.of(named, unnamed));

        // Creating through the processed factory still yields the original factory's value.
        assertEquals("hello", processed.get(0).getFactory().create(null));
        assertEquals(List.of("greeting"), sectionsDuringCreation);
        // No section stays open once creation has returned.
        assertEquals(0, ShadowTrace.getCurrentSections().size());
        // The unnamed component comes back as the same instance, not wrapped.
        assertSame(unnamed, processed.get(1));
    }
}
