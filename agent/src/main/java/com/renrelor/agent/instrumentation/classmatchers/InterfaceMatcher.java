/*
 * Compares the configured name, with dots turned to slashes, against each interface the class
 * declares itself. An empty interfaces array never matches.
 */
package com.renrelor.agent.instrumentation.classmatchers;

/**
 * Matches the classes that declare the interface.
 */
public class InterfaceMatcher implements ClassMatcher {

    private final String interfaceName;

    public InterfaceMatcher(String interfaceName) {
        this.interfaceName = interfaceName.replace('.', '/');
    }

    public boolean isMatch(String className, String[] interfaces) {
        for (String name : interfaces) {
            if (interfaceName.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
