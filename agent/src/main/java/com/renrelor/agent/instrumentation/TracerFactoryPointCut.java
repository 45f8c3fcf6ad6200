/*
 * Makes a pointcut its own invocation handler, so one subclass supplies both the matchers and the
 * tracer creation that TracerFactory requires.
 */
package com.renrelor.agent.instrumentation;

import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.tracers.PointCutInvocationHandler;
import com.renrelor.agent.tracers.TracerFactory;

/**
 * A pointcut that is its own tracer factory.
 */
public abstract class TracerFactoryPointCut extends PointCut implements TracerFactory {

    public TracerFactoryPointCut(PointCutConfiguration configuration, ClassMatcher classMatcher, MethodMatcher methodMatcher) {
        super(configuration, classMatcher, methodMatcher);
    }

    /**
     * Configured under the pointcut class's name, in no group, enabled by default.
     */
    public TracerFactoryPointCut(Class<? extends TracerFactoryPointCut> pointCutClass, ClassMatcher classMatcher,
            MethodMatcher methodMatcher) {
        // For example, a subclass com.x.FooPointCut is looked up in class_transformer under that
        // full class name, and because the group is null, only that entry or the default true
        // decides.
        this(new PointCutConfiguration(pointCutClass.getName(), null, true), classMatcher, methodMatcher);
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        return this;
    }
}
