package com.renrelor.api.agent.weaver.scala;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is used to indicate that a class is a Scala weave and how it is matched to the classes to apply it to
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ScalaWeave {
    // Has no default, so every ScalaWeave use must state its match kind.
    ScalaMatchType type();

    String originalName() default "";
}
