package com.renrelor.agent.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A mixin method generated as a getter (no argument) or setter (one argument) of a field of the
 * target: the existing field fieldName, typed by fieldDesc or by the method, or else a field the
 * agent adds under a name that cannot clash.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldAccessor {
    String fieldName();

    /**
     * Empty means the field's type is taken from the accessor method instead.
     */
    String fieldDesc() default "";

    /**
     * False means the agent adds its own field and fieldName is not looked up on the target.
     */
    boolean existingField() default false;

    boolean volatileAccess() default false;
}
