package com.renrelor.agent.instrumentation.methodmatchers;

/**
 * Decides whether a method of a matched class is instrumented.
 */
public interface MethodMatcher {

    /**
     * desc is the JVM method descriptor, such as "(ILjava/lang/String;)V".
     */
    boolean matches(String name, String desc);
}
