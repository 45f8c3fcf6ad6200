/*
 * Base tracer for async servlet methods: suspendTransaction makes sure the transaction carries a
 * servlet-async state bound to the given async context, then suspends its root tracer.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.TransactionState;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.DefaultTracer;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;

public abstract class AbstractAsyncContextTracer extends DefaultTracer {

    public AbstractAsyncContextTracer(Transaction transaction, ClassMethodSignature clazzMethodSignature, Object invocationTarget, MetricNameFormat metricNameFormatter) {
        super(transaction, clazzMethodSignature, invocationTarget, metricNameFormatter);
    }

    protected void suspendTransaction(AsyncContextNr asyncContext) {
        Transaction transaction = getTransaction();
        TransactionState txState = setTransactionState(transaction, asyncContext);
        txState.suspendRootTracer();
    }

    /**
     * An existing ServletAsyncTransactionStateImpl is reused as is, so the asyncContext argument
     * only matters on the first call; a state of any other type is replaced.
     */
    private TransactionState setTransactionState(Transaction transaction, AsyncContextNr asyncContext) {
        TransactionState txState = transaction.getTransactionState();
        if (txState instanceof ServletAsyncTransactionStateImpl) {
            return txState;
        }
        txState = new ServletAsyncTransactionStateImpl(asyncContext);
        transaction.setTransactionState(txState);
        return txState;
    }
}
