package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.TransactionState;

/**
 * The state of a transaction whose request went async: suspended, it is saved on the async
 * context, where a redispatch of the request or the async listener finds it.
 */
public class ServletAsyncTransactionStateImpl extends TransactionState {

    private final AsyncContextNr asyncContext;

    public ServletAsyncTransactionStateImpl(AsyncContextNr asyncContext) {
        this.asyncContext = asyncContext;
    }

    @Override
    public void suspendRootTracer() {
        // The root tracer is suspended before the transaction is saved, so whoever finds it on the
        // context sees it already suspended.
        super.suspendRootTracer();
        asyncContext._nr_setTransaction(getTransaction());
    }
}
