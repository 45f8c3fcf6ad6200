package com.renrelor.agent.instrumentation.pointcuts.container;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.samplers.MetricSampler;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;

/**
 * On a server's start method: builds the server's sampler once the method returns.
 */
public abstract class SystemSamplerPointCut extends TracerFactoryPointCut {

    public SystemSamplerPointCut(PointCutConfiguration config, ClassMatcher classMatcher, MethodMatcher methodMatcher) {
        super(config, classMatcher, methodMatcher);
    }

    public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object server, Object[] args) {
        return null;
    }

    protected abstract MetricSampler getSampler(Object server, String serverClassName) throws Exception;

    protected abstract String getServerName();
}
