/*
 * Traces startAsync on the request classes of five servlet containers, in both its no-argument
 * form and its (request, response) form. For each outer call it hands the agent an
 * AsyncContextTracer named after the class and method. The constructor picks the classes and
 * methods to match, and getTracer decides, call by call, whether a tracer is made.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.metricname.ClassMethodMetricNameFormat;

/**
 * A request's startAsync, on the containers' own request classes, gets an AsyncContextTracer.
 */
@PointCut
public class StartAsyncPointCut extends TracerFactoryPointCut {

    /**
     * Class names are in internal slash form. The method matcher takes two descriptors, so either
     * startAsync overload matches; both overloads return javax.servlet.AsyncContext.
     */
    public StartAsyncPointCut(ClassTransformer classTransformer) {
        super(StartAsyncPointCut.class, ExactClassMatcher.or("org/eclipse/jetty/server/Request", "org/apache/catalina/connector/Request",
                "com/caucho/server/http/HttpServletRequestImpl", "weblogic/servlet/internal/ServletRequestImpl",
                "com/ibm/ws/webcontainer/srt/SRTServletRequest"), new ExactMethodMatcher("startAsync", "()Ljavax/servlet/AsyncContext;",
                "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Ljavax/servlet/AsyncContext;"));
    }

    /**
     * None inside a running startAsync: Tomcat's and Resin's startAsync() call
     * startAsync(request, response), and one call is traced once.
     */
    public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object request, Object[] args) {
        // Null means no tracer. That happens when the transaction has no root tracer, or when its
        // last tracer is already an AsyncContextTracer. For example, Tomcat's startAsync() gets a
        // tracer, and the startAsync(request, response) it calls then finds that tracer last and
        // gets none.
        return transaction.getRootTracer() == null || transaction.getLastTracer() instanceof AsyncContextTracer ? null
                : new AsyncContextTracer(transaction, sig, request, new ClassMethodMetricNameFormat(sig, request, "Java"));
    }
}
