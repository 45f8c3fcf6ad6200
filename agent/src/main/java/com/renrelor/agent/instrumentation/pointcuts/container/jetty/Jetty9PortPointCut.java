/*
 * Records the application server port whenever a Jetty connector has its port set. The matcher
 * helpers select the single setPort(int) method and the constructor registers them. On entry,
 * handleInvocation forwards the int argument to the RPM service. The point cut is its own
 * invocation handler, so no separate handler object is created.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.EntryInvocationHandler;
import com.renrelor.agent.tracers.PointCutInvocationHandler;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * This point cut handles the Jetty 9 class AbstractNetworkConnector, which has a setPort method.
 */

@PointCut
public class Jetty9PortPointCut extends com.renrelor.agent.instrumentation.PointCut implements EntryInvocationHandler {

    public Jetty9PortPointCut(ClassTransformer classTransformer) {
        super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
    }

    private static PointCutConfiguration createPointCutConfig() {
        // Files this point cut under the shared Jetty server configuration group, and the third
        // argument enables it by default.
        return new PointCutConfiguration(Jetty9PortPointCut.class.getName(), AJettyPointCut.JETTY_SERVER_CONFIGURATION_GROUP_NAME, true);
    }

    private static ClassMatcher createClassMatcher() {
        return ExactClassMatcher.or("org.eclipse.jetty.server.AbstractNetworkConnector");
    }

    private static MethodMatcher createMethodMatcher() {
        // The descriptor (I)V limits the match to the overload that takes one int and returns
        // void.
        return new ExactMethodMatcher("setPort", "(I)V");
    }

    @Override
    public void handleInvocation(ClassMethodSignature sig, Object object, Object[] args) {
        // Guards against a missing argument. For setPort(8080) the array holds one boxed Integer,
        // 8080, and that value is recorded.
        if (args != null && args.length > 0) {
            // The level check skips building the message when finer logging is off.
            if (Agent.LOG.isFinerEnabled()) {
                Agent.LOG.log(Level.FINER,
                        MessageFormat.format("Setting port to {0} in point cut", args[0]));
            }
            ServiceFactory.getRPMService().setApplicationServerPort((Integer) args[0]);
        }
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        // Returning this makes the point cut instance handle its own invocations.
        return this;
    }

}
