/*
 * Hooks the suspend and complete methods of Jetty continuations so that an asynchronous request's
 * transaction can be finished later. The class matcher accepts implementers of either continuation
 * interface. The method matcher accepts suspend with any of three descriptors and complete with
 * one. getTracer sends suspend calls to a tracer that times the suspension under one fixed metric
 * name. Complete calls get no tracer; instead they mark the transaction stored on the continuation
 * as complete.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.InterfaceMatcher;
import com.renrelor.agent.instrumentation.classmatchers.OrClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.OrMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;
import com.renrelor.agent.tracers.metricname.SimpleMetricNameFormat;
import com.renrelor.agent.tracers.servlet.AsyncContextNr;

import java.text.MessageFormat;

@PointCut
public class JettyContinuationPointCut extends TracerFactoryPointCut {

    private static final String POINT_CUT_NAME = JettyContinuationPointCut.class.getName();
    private static final boolean DEFAULT_ENABLED = true;
    /**
     * These are internal, slash-separated interface names, and implementing either interface makes
     * a class eligible.
     */
    private static final String CONTINUATION_INTERFACE = "org/eclipse/jetty/continuation/Continuation";
    private static final String CONTINUATION_INTERFACE_JETTY_6 = "org/mortbay/util/ajax/Continuation";
    private static final String COMPLETE_METHOD_NAME = "complete";
    private static final String SUSPEND_METHOD_NAME = "suspend";
    private static final String COMPLETE_METHOD_DESC = "()V";
    private static final String SUSPEND_METHOD_DESC = "()V";
    /**
     * Besides the no-argument form, suspend may take a ServletResponse, and the Jetty 6 form takes
     * a long and returns a boolean.
     */
    private static final String SUSPEND_METHOD_DESC_RESPONSE = "(Ljavax/servlet/ServletResponse;)V";
    private static final String SUSPEND_METHOD_DESC_JETTY_6 = "(J)Z";

    /**
     * Every suspend is reported under this one metric name, whatever class implements the
     * continuation.
     */
    private static final MetricNameFormat SUSPEND_FORMAT = new SimpleMetricNameFormat("Continuation.suspend");

    public JettyContinuationPointCut(ClassTransformer classTransformer) {
        super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
    }

    private static PointCutConfiguration createPointCutConfig() {
        return new PointCutConfiguration(POINT_CUT_NAME, null, DEFAULT_ENABLED);
    }

    private static ClassMatcher createClassMatcher() {
        return OrClassMatcher.getClassMatcher(
                new InterfaceMatcher(CONTINUATION_INTERFACE_JETTY_6),
                new InterfaceMatcher(CONTINUATION_INTERFACE));
    }

    private static MethodMatcher createMethodMatcher() {
        return OrMethodMatcher.getMethodMatcher(new ExactMethodMatcher(SUSPEND_METHOD_NAME,
                                                                       SUSPEND_METHOD_DESC, SUSPEND_METHOD_DESC_RESPONSE, SUSPEND_METHOD_DESC_JETTY_6),
                                                new ExactMethodMatcher(COMPLETE_METHOD_NAME,
                                                                       COMPLETE_METHOD_DESC));
    }

    @Override
    public Tracer getTracer(Transaction tx, ClassMethodSignature sig, Object obj, Object[] args) {
        // Only the first branch produces a tracer. Anything that does not take it falls through to
        // the complete handling, which always returns null.
        if (SUSPEND_METHOD_NAME == sig.getMethodName()) {
            return getSuspendTracer(tx, sig, obj, args);
        }
        return getCompleteTracer(tx, sig, obj, args);
    }

    private Tracer getSuspendTracer(Transaction tx, ClassMethodSignature sig, Object obj, Object[] args) {
        return new JettySuspendContinuationTracer(tx, sig, obj, SUSPEND_FORMAT);
    }

    private Tracer getCompleteTracer(Transaction tx, ClassMethodSignature sig, Object obj, Object[] args) {
        AsyncContextNr asyncContext = null;
        // The continuation must also implement the agent's AsyncContextNr accessor. Without it
        // there is no route to a saved transaction, so the call is logged at finest and skipped.
        if (obj instanceof AsyncContextNr) {
            asyncContext = (AsyncContextNr) obj;
        }

        if (asyncContext == null) {
            String msg = MessageFormat.format("Continuation {0} is not an instance of {1}",
                                              obj.getClass().getName(),
                                              AsyncContextNr.class.getName());
            Agent.LOG.finest(msg);
            return null;
        }

        Transaction asyncTx = (Transaction) asyncContext._nr_getTransaction();
        // A null result means no transaction was saved on this continuation, so there is nothing
        // to complete.
        if (asyncTx == null) {
            return null;
        }

        // Completion acts on the transaction saved with the continuation, not on tx, which is the
        // one current for this call. Returning null afterwards means the complete call itself gets
        // no tracer.
        asyncTx.getTransactionState().complete();

        return null;
    }
}
