package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.TracerFactory;

/**
 * A factory for the dispatcher tracer of a container: only the outermost dispatch of a transaction
 * gets one.
 */
public abstract class RequestDispatcherTracerFactory implements TracerFactory {

    /**
     * Final so a subclass cannot skip the check. Once a root tracer exists, nested dispatches get
     * none and are covered by the outer tracer.
     */
    public final Tracer getTracer(Transaction tx, ClassMethodSignature sig, Object object, Object[] args) {
        if (tx.getRootTracer() != null) {
            return null;
        }
        return getTracerImpl(tx, sig, object, args);
    }

    protected abstract Tracer getTracerImpl(Transaction tx, ClassMethodSignature sig, Object object, Object[] args);
}
