/*
 * Exercises the fallback Kotlin built-ins together with the clone contributor. The fallback
 * instance must know the type Any, and a contributor built over Any's class with a new lock-based
 * storage manager must contribute exactly one function under the clone name. That function is
 * checked to be protected and to return Any's type, the same type object the built-ins hand out.
 */
package platform;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns;
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.incremental.components.NoLookupLocation;
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager;

import org.junit.Test;

public class BuiltInsTest {
    @Test
    public void fallbackBuiltInsKnowAnyAndCloneIsAProtectedFunctionReturningIt() {
        KotlinBuiltIns builtIns = FallbackBuiltIns.Companion.getInstance();
        assertEquals("Any", builtIns.getAnyType().toString());

        CloneFunctionContributor scope = new CloneFunctionContributor(new LockBasedStorageManager("test"), builtIns.getAny());
        List<SimpleFunctionDescriptor> functions = new ArrayList<>(
                scope.getContributedFunctions(CloneFunctionContributor.Companion.getCloneName(), NoLookupLocation.FROM_TEST));

        assertEquals(1, functions.size());
        assertEquals(DescriptorVisibilities.PROTECTED, functions.get(0).getVisibility());
        assertEquals(builtIns.getAnyType(), functions.get(0).getReturnType());
    }
}
