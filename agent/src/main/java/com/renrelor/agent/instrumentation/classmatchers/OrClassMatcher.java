/*
 * Combines class matchers by OR, stopping at the first match in array order.
 */
package com.renrelor.agent.instrumentation.classmatchers;

/**
 * Matches a class that any of its matchers matches.
 */
public class OrClassMatcher implements ClassMatcher {

    private final ClassMatcher[] matchers;

    private OrClassMatcher(ClassMatcher[] matchers) {
        this.matchers = matchers;
    }

    public boolean isMatch(String className, String[] interfaces) {
        for (ClassMatcher matcher : matchers) {
            if (matcher.isMatch(className, interfaces)) {
                return true;
            }
        }
        return false;
    }

    public static ClassMatcher getClassMatcher(ClassMatcher... matchers) {
        // A single matcher is returned unwrapped, while an empty array gives a matcher that never
        // matches, and the array is stored without a copy.
        return matchers.length == 1 ? matchers[0] : new OrClassMatcher(matchers);
    }
}
