/*
 * Captures a full generic Java type at runtime, either from the type argument of a direct
 * anonymous subclass or from a given Class or Type. Gson's internal helpers canonicalize the type
 * and derive its raw class. Tokens compare by type structure, and the hash is computed once at
 * construction.
 */
package typetoken;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class TypeToken<T> {
    private final Type type;
    private final Class<? super T> rawType;
    private final int cachedHash;

    /**
     * For example, new TypeToken<List<String>>() {} yields List<String> with raw type List.
     */
    protected TypeToken() {
        this.type = resolveSuperclassType();
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.cachedHash = this.type.hashCode();
    }

    private TypeToken(Type type) {
        // A null type is rejected before canonicalizing.
        this.type = $Gson$Types.canonicalize(Objects.requireNonNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.cachedHash = this.type.hashCode();
    }

    // Reads the type argument given to the direct anonymous subclass.
    private Type resolveSuperclassType() {
        Type superType = getClass().getGenericSuperclass();

        // Only a direct parameterized subclass works; a bare subclass without a type argument, or
        // a deeper subclass, throws IllegalStateException.
        if (superType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) superType;
            if (pt.getRawType() == TypeToken.class) {
                return $Gson$Types.canonicalize(pt.getActualTypeArguments()[0]);
            }
        } else if (superType == TypeToken.class) {
            throw new IllegalStateException("TypeToken must be created with a type argument: new TypeToken<...>() {}; " +
                    "When using code shrinkers (ProGuard, R8, ...) make sure that generic signatures are preserved.");
        }

        throw new IllegalStateException("Must only create direct subclasses of TypeToken");
    }

    public static <T> TypeToken<T> fromClass(Class<T> javaClass) {
        return new TypeToken<>(javaClass);
    }

    public static TypeToken<?> fromType(Type javaType) {
        return new TypeToken<>(javaType);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof TypeToken)) {
            return false;
        }
        TypeToken<?> that = (TypeToken<?>) other;
        return $Gson$Types.equals(this.type, that.type);
    }

    @Override
    public final int hashCode() {
        // Returns the hash computed once in the constructor.
        return cachedHash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
