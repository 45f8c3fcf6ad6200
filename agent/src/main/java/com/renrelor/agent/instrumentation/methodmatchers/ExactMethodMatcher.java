package com.renrelor.agent.instrumentation.methodmatchers;

import java.util.Arrays;
import java.util.List;

/**
 * Matches a method by its name and any of the given descriptors.
 */
public class ExactMethodMatcher implements MethodMatcher {

    private final String name;
    private final List<String> descriptors;

    public ExactMethodMatcher(String name, String... descriptors) {
        this.name = name;
        this.descriptors = Arrays.asList(descriptors);
    }

    public boolean matches(String name, String desc) {
        // Name and descriptor must both be equal; with no descriptors given, nothing matches.
        return this.name.equals(name) && descriptors.contains(desc);
    }
}
