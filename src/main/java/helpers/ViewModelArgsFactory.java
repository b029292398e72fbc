/*
 * Picks the first public constructor whose parameter count equals the argument count and whose
 * parameter types each accept the argument at the same position. That constructor is then invoked
 * reflectively.
 */
package helpers;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Constructor;

/**
 * Builds a view model through its constructor that takes the given arguments.
 */
public class ViewModelArgsFactory implements ViewModelProvider.Factory {
    private final Object[] args;

    public ViewModelArgsFactory(Object[] args) {
        this.args = args;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        for (Constructor<?> constructor : modelClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != args.length) continue;
            boolean fits = true;
            for (int i = 0; i < types.length; i++) {
                // A null argument fits any parameter type. A primitive parameter never fits a
                // non-null argument, because isInstance is always false for primitive classes.
                fits &= args[i] == null || types[i].isInstance(args[i]);
            }
            if (fits) {
                try {
                    return modelClass.cast(constructor.newInstance(args));
                } catch (ReflectiveOperationException e) {
                    // Any reflective failure, including an exception thrown inside the
                    // constructor, is rethrown as IllegalStateException.
                    throw new IllegalStateException("Cannot create " + modelClass.getName(), e);
                }
            }
        }
        // This is reached when no public constructor fits the arguments in both count and types.
        throw new IllegalArgumentException("No constructor of " + modelClass.getName() + " takes these arguments");
    }
}
