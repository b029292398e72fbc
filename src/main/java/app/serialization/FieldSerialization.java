/*
 * Declares a field-only annotation with two boolean switches, one for serializing and one for
 * deserializing, both true unless set.
 */
package app.serialization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime for reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldSerialization {
    /**
     * Serialize by default.
     */
    boolean serialize() default true;

    /**
     * Deserialize by default.
     */
    boolean deserialize() default true;
}
