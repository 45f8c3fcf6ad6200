package com.renrelor.agent.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The generated method calls originalMethodName on this, with originalDescriptor or, when it is
 * empty, the annotated method's own descriptor: invokeinterface on the mapper's
 * originalInterfaceName, or invokevirtual on the class when invokeInterface is false.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodMapper {
    String originalMethodName();

    /**
     * Empty reuses the annotated method's descriptor, so its argument and return types must equal
     * the original's.
     */
    String originalDescriptor() default "";

    /**
     * False calls through the class with invokevirtual.
     */
    boolean invokeInterface() default true;
}
