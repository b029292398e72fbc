/*
 * Checks that ViewModelFactory.INSTANCE lets a ViewModelProvider build a ViewModel and return the
 * same one again. Also checks that CloseableRegistry closes a replaced entry at once, closes the
 * rest on clear, and closes anything added after clear immediately.
 */
package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ViewModelFactoryTest {
    public static class CounterViewModel extends ViewModel {
    }

    @Test
    public void factoryCreatesTheRequestedViewModel() {
        ViewModelProvider provider = new ViewModelProvider(new ViewModelStore(), ViewModelFactory.INSTANCE);
        CounterViewModel model = provider.get(CounterViewModel.class);
        assertNotNull(model);
        assertSame(model, provider.get(CounterViewModel.class));
    }

    @Test
    public void clearClosesEverythingAndLaterAdditionsAtOnce() {
        List<String> closed = new ArrayList<>();
        CloseableRegistry registry = new CloseableRegistry();
        registry.addCloseable("a", () -> closed.add("a"));
        // A second closeable under key "a" displaces the first, and the first is closed at once,
        // which is why closed already holds "a".
        registry.addCloseable("a", () -> closed.add("a2"));
        assertEquals(List.of("a"), closed);

        registry.clear();
        // After clear, a new closeable is closed as soon as it is added, so the list becomes a,
        // a2, late without another clear.
        registry.addCloseable("late", () -> closed.add("late"));
        assertEquals(List.of("a", "a2", "late"), closed);
    }
}
