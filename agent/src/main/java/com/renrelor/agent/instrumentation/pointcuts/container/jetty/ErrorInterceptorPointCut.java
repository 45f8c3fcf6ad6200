/*
 * Intercepts the error-page handler's handle method and records the servlet error exception stored
 * on the request on the transaction once that call returns. The exception is read when the tracer
 * is built and captured by an anonymous exit tracer. If anything in that setup fails, the failure
 * is logged and null is returned, so the call goes untraced.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.MethodExitTracer;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;

import java.util.logging.Level;

@PointCut
public class ErrorInterceptorPointCut extends TracerFactoryPointCut {

    private static final String EXCEPTION_ATTRIBUTE_NAME = "javax.servlet.error.exception";

    public ErrorInterceptorPointCut(ClassTransformer classTransformer) {
        super(new PointCutConfiguration(ErrorInterceptorPointCut.class.getName(), AJettyPointCut.JETTY_SERVER_CONFIGURATION_GROUP_NAME, true),
                new ExactClassMatcher("org/mortbay/jetty/servlet/ErrorPageErrorHandler"),
                createExactMethodMatcher("handle", new String[] { "(Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;I)V" }));
    }


    @Override
    public Tracer getTracer(final Transaction transaction, ClassMethodSignature sig, final Object errorHandler, final Object[] args) {
        // The descriptor's second parameter is the servlet request, so args[1] holds it; args[0]
        // is the target string.
        Object request = args[1];
        try {

            // A request that does not implement the agent's request interface throws here and ends
            // in the catch below.
            HttpServletRequest httpServletRequest = (HttpServletRequest)request;
            // This may be null when no exception was stored, and the exit tracer then records
            // nothing.
            final Throwable throwable = (Throwable)httpServletRequest.getAttribute(EXCEPTION_ATTRIBUTE_NAME);
            return new MethodExitTracer(sig, transaction) {
                @Override
                protected void doFinish(int opcode, Object returnValue)
                {
                    // record the servlet error exception once the handler returns
                    if (throwable != null) {
                        transaction.setThrowable(throwable);
                    }
                }
            };
        } catch (Throwable t) {
            Agent.LOG.log(Level.SEVERE, t.toString(), t);
        }
        return null;
    }
}
