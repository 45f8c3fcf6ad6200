/*
 * Holds three final parts shared by every pointcut: the enablement configuration, the class
 * matcher and the method matcher. It leaves the invocation handler to subclasses. Matching runs in
 * two stages: the class matcher checks a class's name and declared interfaces, then the method
 * matcher checks a method's name and descriptor.
 */
package com.renrelor.agent.instrumentation;

import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.tracers.PointCutInvocationHandler;

/**
 * The methods a pointcut instruments (those its method matcher matches in the classes its class
 * matcher matches), and the handler their calls are passed to.
 */
public abstract class PointCut {

    private final PointCutConfiguration configuration;
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    protected PointCut(PointCutConfiguration configuration, ClassMatcher classMatcher, MethodMatcher methodMatcher) {
        this.configuration = configuration;
        this.classMatcher = classMatcher;
        this.methodMatcher = methodMatcher;
    }

    public PointCutConfiguration getConfiguration() {
        return configuration;
    }

    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * DefaultPointCut returns its factory here, while TracerFactoryPointCut returns itself.
     */
    protected abstract PointCutInvocationHandler getPointCutInvocationHandlerImpl();

    protected static MethodMatcher createExactMethodMatcher(String methodName, String[] descriptors) {
        return new ExactMethodMatcher(methodName, descriptors);
    }
}
