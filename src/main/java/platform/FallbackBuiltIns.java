package platform;

import builtins.BuiltIns;

import filters.DeclarationFilter;

import runtime.ConstructorMarker;

import storage.NamedStorageManager;

final class FallbackBuiltIns extends BuiltIns {
    public static final Companion Companion = new Companion(null);
    /**
     * A single shared instance, built eagerly when the class initializes. The constructor also
     * creates its module.
     */
    private static final BuiltIns instance = new FallbackBuiltIns();

    private FallbackBuiltIns() {
        super(new NamedStorageManager("FallbackBuiltIns"));
        createModule(true);
    }

    public static final BuiltIns fallbackInstance() {
        return instance;
    }

    @Override
    protected DeclarationFilter.AllowAll getDeclarationFilter() {
        // Every declaration passes this filter.
        return DeclarationFilter.AllowAll.INSTANCE;
    }

    public static final class Companion {
        private Companion() {
        }

        public final BuiltIns getInstance() {
            return FallbackBuiltIns.fallbackInstance();
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
