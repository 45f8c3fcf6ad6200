package com.renrelor.agent.instrumentation.pointcuts.container;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.samplers.MetricSampler;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.MethodExitTracer;
import com.renrelor.agent.tracers.Tracer;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * On a server's start method: once it returns, the server's sampler is built and registered with
 * the sampler service, and the server names the dispatcher. A sampler that fails to build is
 * logged and the server starts as before.
 */
public abstract class SystemSamplerPointCut extends TracerFactoryPointCut {

    public SystemSamplerPointCut(PointCutConfiguration config, ClassMatcher classMatcher, MethodMatcher methodMatcher) {
        super(config, classMatcher, methodMatcher);
    }

    /**
     * The tracer acts only on exit, after start has returned; the server object is captured here
     * for getSampler.
     */
    public Tracer getTracer(Transaction transaction, final ClassMethodSignature sig, final Object server, Object[] args) {
        return new MethodExitTracer(sig, transaction) {
            @Override
            protected void doFinish(int opcode, Object returnValue) {
                try {
                    // The dispatcher is set before the sampler is built, so it is named even when
                    // building the sampler throws.
                    ServiceFactory.getEnvironmentService().getEnvironment().setDispatcher(getServerName());
                    ServiceFactory.getSamplerService().addMetricSampler(getSampler(server, sig.getClassName()));
                } catch (Throwable t) {
                    Agent.LOG.log(Level.WARNING, MessageFormat.format("Unable to create the {0} sampler: {1}", getServerName(), t), t);
                }
            }
        };
    }

    /**
     * May throw anything; the tracer catches and logs it. serverClassName is the class of the
     * instrumented start method.
     */
    protected abstract MetricSampler getSampler(Object server, String serverClassName) throws Exception;

    protected abstract String getServerName();
}
