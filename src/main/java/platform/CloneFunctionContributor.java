package platform;

import collections.ListUtils;

import descriptors.CallableMember;
import descriptors.ClassDescriptor;
import descriptors.FunctionDescriptor;
import descriptors.Modality;
import descriptors.Sources;
import descriptors.VisibilityKinds;

import impl.SimpleFunctionImpl;

import java.util.List;

import names.SymbolName;

import runtime.ConstructorMarker;
import runtime.NullChecks;

import scopes.DeclaredFunctionsScope;

import storage.StorageManager;

import utils.DescriptorUtils;

/**
 * Contributes exactly one declared function to the containing class: a protected, open clone that
 * returns Any.
 */
public final class CloneFunctionContributor extends DeclaredFunctionsScope {
    public static final Companion Companion = new Companion(null);
    private static final SymbolName CLONE_NAME;

    static {
        // The name is created once and shared by every instance and by the Companion accessor.
        // checkExpressionNotNull fails at class initialization if it is null.
        SymbolName name = SymbolName.identifier("clone");
        NullChecks.checkExpressionNotNull(name, "identifier(\"clone\")");
        CLONE_NAME = name;
    }

    public CloneFunctionContributor(StorageManager storageManager, ClassDescriptor containingClass) {
        NullChecks.checkParameterNotNull(storageManager, "storageManager");
        NullChecks.checkParameterNotNull(containingClass, "containingClass");
        super(storageManager, containingClass);
    }

    public static final SymbolName cloneName() {
        return CLONE_NAME;
    }

    @Override
    protected List<FunctionDescriptor> computeFunctions() {
        SimpleFunctionImpl function = SimpleFunctionImpl.create(
                getContainingClass(), kotlin.reflect.jvm.internal.impl.descriptors.annotations.g_2.k.b(), CLONE_NAME,
                CallableMember.Kind.DECLARATION, Sources.NONE);
        // The return type is the Any type from the containing class's own built-ins.
        function.initialize(null, getContainingClass().getThisReceiver(), ListUtils.emptyList(), ListUtils.emptyList(),
                ListUtils.emptyList(), DescriptorUtils.builtInsOf(getContainingClass()).getAnyType(),
                Modality.OPEN, VisibilityKinds.PROTECTED);
        return ListUtils.listOf(function);
    }

    public static final class Companion {
        private Companion() {
        }

        public final SymbolName getCloneName() {
            return CloneFunctionContributor.cloneName();
        }

        /**
         * The marker argument is ignored. This only delegates to the private constructor.
         */
        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
