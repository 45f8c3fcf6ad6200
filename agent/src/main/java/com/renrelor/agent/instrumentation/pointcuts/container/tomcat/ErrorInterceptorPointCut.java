/*
 * When Tomcat's Response.sendError(int, String) runs, fetches the request behind the response and
 * copies any throwable stored under the servlet error attribute onto the transaction. No tracer is
 * returned, so the call is not timed.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;

import java.util.logging.Level;

/**
 * 在 Response.sendError 时记录请求中保存的异常
 */

@PointCut
public class ErrorInterceptorPointCut extends TracerFactoryPointCut {

    /**
     * Servlet containers store the exception being reported on an error page under this standard
     * request attribute name.
     */
    private static final String EXCEPTION_ATTRIBUTE_NAME = "javax.servlet.error.exception";

    public ErrorInterceptorPointCut(ClassTransformer classTransformer) {

        super(new PointCutConfiguration("catalina_response", TomcatDispatcherPointCut.TOMCAT_INSTRUMENTATION_GROUP_NAME, true),
                ExactClassMatcher
                        .or(new String[] { "org/apache/catalina/connector/Response", "org/apache/catalina/Response" }),
                createExactMethodMatcher("sendError", new String[] { "(ILjava/lang/String;)V" }));
    }

    @Override
    public Tracer getTracer(final Transaction transaction, final ClassMethodSignature sig, final Object response,
                            final Object[] args) {
        try {
            // 获取当前请求
            final Object request = response.getClass().getMethod("getRequest").invoke(response);
            // The cast works only if the request object implements the agent's HttpServletRequest
            // interface. That cast failing, a non-Throwable value or a failed getRequest lookup
            // all end in the catch block below.
            final Throwable throwable = (Throwable) ((HttpServletRequest) request)
                    .getAttribute(EXCEPTION_ATTRIBUTE_NAME);
            if (throwable != null) {
                transaction.setThrowable(throwable);
            }
        } catch (final Throwable t) {
            // Failures are logged at FINE and the transaction is left unchanged; sendError
            // continues normally.
            Agent.LOG.log(Level.FINE, "Tomcat StandardHostValve : Unable to capture throwable", t);
        }
        return null;
    }
}
