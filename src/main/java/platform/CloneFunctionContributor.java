/*
 * Kotlin reflection member scope that adds one function named clone to a class descriptor.
 * computeDeclaredFunctions builds that descriptor: it has the containing class as its dispatch
 * receiver, no parameters, a return type of Any, and open, protected modality and visibility. The
 * shared name is built once at class load and is exposed both as a static method and through the
 * Companion object.
 */
package platform;

import kotlin.collections.CollectionsKt;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.Modality;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities;

import kotlin.reflect.jvm.internal.impl.descriptors.impl.SimpleFunctionDescriptorImpl;

import java.util.List;

import kotlin.reflect.jvm.internal.impl.name.Name;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.jvm.internal.impl.resolve.scopes.GivenFunctionsMemberScope;

import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt;

public final class CloneFunctionContributor extends GivenFunctionsMemberScope {
    public static final Companion Companion = new Companion(null);
    private static final Name CLONE_NAME;

    static {
        // The name is created once and shared by every instance and by the Companion accessor.
        // checkNotNullExpressionValue fails at class initialization if it is null.
        Name name = Name.identifier("clone");
        Intrinsics.checkNotNullExpressionValue(name, "identifier(\"clone\")");
        CLONE_NAME = name;
    }

    public CloneFunctionContributor(StorageManager storageManager, ClassDescriptor containingClass) {
        super(storageManager, containingClass);
        Intrinsics.checkNotNullParameter(storageManager, "storageManager");
        Intrinsics.checkNotNullParameter(containingClass, "containingClass");
    }

    public static final Name cloneName() {
        return CLONE_NAME;
    }

    @Override
    protected List<FunctionDescriptor> computeDeclaredFunctions() {
        // The descriptor is a declaration with no annotations and no source element, since nothing
        // in source backs it.
        SimpleFunctionDescriptorImpl function = SimpleFunctionDescriptorImpl.create(
                getContainingClass(), kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations.Companion.getEMPTY(), CLONE_NAME,
                CallableMemberDescriptor.Kind.DECLARATION, SourceElement.NO_SOURCE);
        // The null extension receiver and the empty lists leave the function with no receiver
        // besides the class itself and with no type or value parameters.
        function.initialize(null, getContainingClass().getThisAsReceiverParameter(), CollectionsKt.emptyList(), CollectionsKt.emptyList(),
                CollectionsKt.emptyList(), DescriptorUtilsKt.getBuiltIns(getContainingClass()).getAnyType(),
                Modality.OPEN, DescriptorVisibilities.PROTECTED);
        return CollectionsKt.listOf(function);
    }

    /**
     * Companion-style holder; the public constructor taking DefaultConstructorMarker lets the
     * static field create it even though the no-argument constructor is private.
     */
    public static final class Companion {
        private Companion() {
        }

        public final Name getCloneName() {
            return CloneFunctionContributor.cloneName();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
