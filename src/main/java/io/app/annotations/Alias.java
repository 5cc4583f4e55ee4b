/*
 * Runtime-retained annotation for classes and fields that holds a list of alternative names for
 * reflection to read.
 */
package io.app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Alias {

	public String[] names() default "";

}
