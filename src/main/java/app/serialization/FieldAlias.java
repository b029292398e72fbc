/*
 * Declares an annotation for fields and methods holding one required primary name and optional
 * alternative names.
 */
package app.serialization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface FieldAlias {
	/**
	 * Alternative names, empty by default
	 */
	String[] alternate() default {};

	/**
	 * The primary name.
	 */
	String value();
}
