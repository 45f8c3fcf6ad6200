package com.renrelor.agent.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated interface is added to each named class or interface (internal names; dots are read
 * as slashes), where that class or its supertypes already declare every method the interface
 * declares, @FieldAccessor methods aside.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface InterfaceMixin {
    /**
     * Entries may use dots or slashes; a class lacking any non-accessor method of the interface
     * does not get it.
     */
    String[] originalClassName();
}
