/*
 * Single shared KotlinBuiltIns instance, built eagerly at class initialization on its own
 * lock-based storage manager. The constructor creates the built-ins module, and the declaration
 * filter admits all platform-dependent declarations. Callers get the instance through
 * fallbackInstance or Companion.getInstance.
 */
package platform;

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns;

import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilter;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager;

final class FallbackBuiltIns extends KotlinBuiltIns {
    public static final Companion Companion = new Companion(null);
    private static final KotlinBuiltIns instance = new FallbackBuiltIns();

    private FallbackBuiltIns() {
        super(new LockBasedStorageManager("FallbackBuiltIns"));
        // Called in the constructor so the module exists before instance is published.
        createBuiltInsModule(true);
    }

    public static final KotlinBuiltIns fallbackInstance() {
        return instance;
    }

    @Override
    protected PlatformDependentDeclarationFilter.All getPlatformDependentDeclarationFilter() {
        // All.INSTANCE accepts every platform-dependent declaration.
        return PlatformDependentDeclarationFilter.All.INSTANCE;
    }

    public static final class Companion {
        private Companion() {
        }

        public final KotlinBuiltIns getInstance() {
            return FallbackBuiltIns.fallbackInstance();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
