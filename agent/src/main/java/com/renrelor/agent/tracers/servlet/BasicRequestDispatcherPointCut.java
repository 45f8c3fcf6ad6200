/*
 * Point cut that starts a web transaction's root tracer. getTracer builds a
 * BasicRequestDispatcherTracer from the request, response and metric name format supplied by
 * subclass hooks. Subclasses implement getRequest and getResponse from the traced call's target
 * and arguments, and they may override getMetricNameFormat.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.metricname.ClassMethodMetricNameFormat;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;
import com.renrelor.agent.tracers.metricname.SimpleMetricNameFormat;

import java.text.MessageFormat;
import java.util.logging.Level;

public abstract class BasicRequestDispatcherPointCut extends TracerFactoryPointCut {

    public BasicRequestDispatcherPointCut(Class<? extends TracerFactoryPointCut> tracerFactoryClass,
            ClassMatcher classMatcher, MethodMatcher methodMatcher) {
        super(tracerFactoryClass, classMatcher, methodMatcher);
    }

    public BasicRequestDispatcherPointCut(PointCutConfiguration config, ClassMatcher classMatcher,
            MethodMatcher methodMatcher) {
        super(config, classMatcher, methodMatcher);
    }

    /**
     * Final, so every subclass keeps the root-tracer check and the error handling.
     */
    @Override
    public final Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
        // Only create a dispatcher tracer when the transaction has no root
        // tracer yet.
        Tracer rootTracer = transaction.getRootTracer();
        // A dispatch inside a transaction that already has a root tracer gets null, so no tracer
        // is created; the tracer constructor also throws SkipTracerException in that case.
        if (rootTracer != null) {
            return null;
        }

        // Any exception from the hooks or the tracer constructor is caught here and turned into
        // null after it is logged at SEVERE, once without the stack trace and once with it.
        try {
            return new BasicRequestDispatcherTracer(transaction, sig, object, getRequest(transaction, sig, object,
                    args), getResponse(transaction, sig, object, args), getMetricNameFormat(transaction, sig, object,
                    args));
        } catch (Exception e) {
            // if anything goes wrong within the tracer creation, log it and
            // create no tracer
            String msg = MessageFormat.format("Unable to create request dispatcher tracer: {0}", e.toString());
            Agent.LOG.severe(msg);
            Agent.LOG.log(Level.SEVERE, msg, e);
        }
        return null;
    }

    /**
     * By default the metric is named "RequestDispatcher", and the segment name comes from
     * ClassMethodMetricNameFormat given the signature, the target and "RequestDispatcher".
     */
    protected MetricNameFormat getMetricNameFormat(Transaction transaction, ClassMethodSignature sig, Object object,
            Object[] args) {
        // Use the generic "RequestDispatcher" metric name, with the class and
        // method name as the segment name.
        return new SimpleMetricNameFormat("RequestDispatcher", ClassMethodMetricNameFormat.getMetricName(sig, object,
                "RequestDispatcher"));
    }

    /**
     * Called after getRequest, since Java evaluates the constructor arguments left to right; an
     * exception here means no tracer is created.
     */
    protected abstract HttpResponse getResponse(Transaction transaction, ClassMethodSignature sig, Object object,
            Object[] args) throws Exception;

    protected abstract HttpRequest getRequest(Transaction transaction, ClassMethodSignature sig, Object object,
            Object[] args) throws Exception;

}
