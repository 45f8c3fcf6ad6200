package com.renrelor.agent.tracers;

import com.renrelor.agent.Transaction;

/**
 * A tracer that records no metric and only acts when the method returns.
 */
public abstract class MethodExitTracer extends DefaultTracer {

    public MethodExitTracer(ClassMethodSignature sig, Transaction transaction) {
        // No invocation target and no name format, so getMetricName returns null.
        super(transaction, sig, null, null);
    }

    /**
     * Abstract again so every subclass must supply its action on return; a throw runs the empty
     * doFinish(Throwable).
     */
    @Override
    protected abstract void doFinish(int opcode, Object returnValue);
}
