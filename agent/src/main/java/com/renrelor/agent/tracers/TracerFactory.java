package com.renrelor.agent.tracers;

import com.renrelor.agent.Transaction;

/**
 * Called at the entry of each matched method; a tracer it returns is started in the transaction
 * and finished at every exit of the method.
 */
public interface TracerFactory extends PointCutInvocationHandler {

    Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args);
}
