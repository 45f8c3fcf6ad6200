package com.renrelor.agent.instrumentation.classmatchers;

/**
 * Decides whether a class being loaded is one a pointcut applies to.
 */
public interface ClassMatcher {

    /**
     * @param className the internal name of the class
     * @param interfaces the internal names of the interfaces the class itself declares
     */
    boolean isMatch(String className, String[] interfaces);
}
