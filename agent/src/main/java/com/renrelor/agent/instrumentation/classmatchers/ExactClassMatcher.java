package com.renrelor.agent.instrumentation.classmatchers;

/**
 * Matches one class by name; a name written with dots is read as the internal name.
 */
public class ExactClassMatcher implements ClassMatcher {

    private final String internalName;

    public ExactClassMatcher(String className) {
        this.internalName = className.replace('.', '/');
    }

    /**
     * Interfaces are ignored, and subclasses of the named class do not match.
     */
    public boolean isMatch(String className, String[] interfaces) {
        return internalName.equals(className);
    }

    public static ClassMatcher or(String... classNames) {
        ClassMatcher[] matchers = new ClassMatcher[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            matchers[i] = new ExactClassMatcher(classNames[i]);
        }
        // One name gives the plain matcher; no names give a matcher that matches nothing.
        return OrClassMatcher.getClassMatcher(matchers);
    }
}
