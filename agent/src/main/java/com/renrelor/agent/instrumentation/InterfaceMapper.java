package com.renrelor.agent.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated interface is added to the classes in className, or, when none is given, to the
 * class named originalInterfaceName and to the classes that declare that interface; each
 * {@link MethodMapper} method is generated to call its original method.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface InterfaceMapper {
    String originalInterfaceName();

    /**
     * Empty lets originalInterfaceName choose the targets: that class itself and every class
     * declaring that interface.
     */
    String[] className() default {};
}
