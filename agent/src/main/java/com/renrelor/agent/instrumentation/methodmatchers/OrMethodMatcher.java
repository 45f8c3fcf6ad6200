/*
 * Combines method matchers by OR, stopping at the first match in array order.
 */
package com.renrelor.agent.instrumentation.methodmatchers;

/**
 * Matches a method that any of its matchers matches.
 */
public class OrMethodMatcher implements MethodMatcher {

    private final MethodMatcher[] matchers;

    private OrMethodMatcher(MethodMatcher[] matchers) {
        this.matchers = matchers;
    }

    public boolean matches(String name, String desc) {
        for (MethodMatcher matcher : matchers) {
            if (matcher.matches(name, desc)) {
                return true;
            }
        }
        return false;
    }

    public static MethodMatcher getMethodMatcher(MethodMatcher... matchers) {
        // One matcher is returned unwrapped, zero matchers give one that never matches, and the
        // caller's array is held directly.
        return matchers.length == 1 ? matchers[0] : new OrMethodMatcher(matchers);
    }
}
