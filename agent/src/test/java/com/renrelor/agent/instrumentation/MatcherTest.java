/*
 * Checks the class and method matchers that two Jetty point cuts build. Class names are compared
 * in slash-separated internal form. An or-combined class matcher accepts a class when it
 * implements any listed interface. The method matcher accepts a call only when its name and
 * descriptor form one of the listed pairs. Each point cut is built with a null argument, and only
 * its matchers are read.
 */
package com.renrelor.agent.instrumentation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.container.jetty.Jetty9PortPointCut;
import com.renrelor.agent.instrumentation.pointcuts.container.jetty.JettyContinuationPointCut;

import org.junit.Test;

public class MatcherTest {

    /**
     * Empty interface list, so only the class's own name can decide the match.
     */
    private static final String[] NONE = new String[0];

    @Test
    public void aDottedClassNameIsReadAsTheInternalName() {
        ClassMatcher matcher = new Jetty9PortPointCut(null).getClassMatcher();
        assertTrue(matcher.isMatch("org/eclipse/jetty/server/AbstractNetworkConnector", NONE));
        // A different class in the same package is rejected, so the dotted name matches only its
        // own class.
        assertFalse(matcher.isMatch("org/eclipse/jetty/server/AbstractConnector", NONE));
    }

    @Test
    public void orMatchersMatchAnyOfTheirInterfacesNamesAndDescriptors() {
        PointCut pointCut = new JettyContinuationPointCut(null);
        ClassMatcher classes = pointCut.getClassMatcher();
        assertTrue(classes.isMatch("x/Impl", new String[] { "java/io/Serializable", "org/mortbay/util/ajax/Continuation" }));
        assertTrue(classes.isMatch("x/Impl", new String[] { "org/eclipse/jetty/continuation/Continuation" }));
        // The interface's own name, with no interfaces listed, is rejected: the matcher looks at
        // what a class implements, not at the class named.
        assertFalse(classes.isMatch("org/eclipse/jetty/continuation/Continuation", NONE));

        MethodMatcher methods = pointCut.getMethodMatcher();
        assertTrue(methods.matches("suspend", "(J)Z"));
        assertTrue(methods.matches("suspend", "(Ljavax/servlet/ServletResponse;)V"));
        assertTrue(methods.matches("complete", "()V"));
        // complete with (J)Z fails although (J)Z is listed for suspend, so names and descriptors
        // are matched as pairs.
        assertFalse(methods.matches("complete", "(J)Z"));
        assertFalse(methods.matches("resume", "()V"));
    }
}
