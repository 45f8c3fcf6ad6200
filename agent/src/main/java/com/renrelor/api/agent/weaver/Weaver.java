package com.renrelor.api.agent.weaver;

/**
 * Calls made from weave code; the weaver replaces each of them when it weaves the method.
 */
public final class Weaver {

    private Weaver() {
    }

    /**
     * Replaced by a call to the original method with the woven method's own arguments; its result
     * is boxed, and null for a void method. Left unwoven, it returns null.
     */
    public static <T> T callOriginal() {
        // The generic return lets weave code take the result as the original's return type without
        // a cast.
        return null;
    }
}
