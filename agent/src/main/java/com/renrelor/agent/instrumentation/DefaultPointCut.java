/*
 * Pairs the configuration and matchers held by PointCut with a TracerFactory given at
 * construction, and that factory becomes the invocation handler for matched methods.
 */
package com.renrelor.agent.instrumentation;

import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.tracers.PointCutInvocationHandler;
import com.renrelor.agent.tracers.TracerFactory;

/**
 * A pointcut that hands its calls to a separate tracer factory.
 */
public class DefaultPointCut extends PointCut {

    private final TracerFactory tracerFactory;

    public DefaultPointCut(PointCutConfiguration configuration, TracerFactory tracerFactory, ClassMatcher classMatcher,
            MethodMatcher methodMatcher) {
        super(configuration, classMatcher, methodMatcher);
        this.tracerFactory = tracerFactory;
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        // The factory is returned as it is, since a TracerFactory is itself a
        // PointCutInvocationHandler.
        return tracerFactory;
    }
}
