package com.renrelor.api.agent.weaver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of a weave module: each of its non-abstract methods replaces the body of the same
 * method in the matched class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Weave {
    /**
     * ExactClass is the only match type, so the default is the one choice.
     */
    MatchType type() default MatchType.ExactClass;
}
