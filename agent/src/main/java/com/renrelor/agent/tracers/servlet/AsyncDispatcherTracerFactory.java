/*
 * Helpers for dispatch tracer factories: they fetch the instrumented async context from a request
 * and resume the transaction saved on it.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.TracerFactory;

import java.text.MessageFormat;

public abstract class AsyncDispatcherTracerFactory implements TracerFactory {

    /**
     * Returns null when the request throws IllegalStateException; resumeSavedTransaction treats a
     * null context as a no-op.
     */
    protected AsyncContextNr getAsyncContext(HttpRequest request) {
        AsyncContextNr asyncContext = null;
        try {
            asyncContext = request.getAsyncContextNr();
        } catch (IllegalStateException e) {
            Agent.LOG.finest(MessageFormat.format("Exception getting async context {0}", e));
        }
        return asyncContext;
    }

    /*
     * Resumes the transaction saved on the async context, if there is one.
     */
    protected void resumeSavedTransaction(AsyncContextNr asyncContext) {
        if (asyncContext == null) {
            return;
        }

        // Null when no transaction was ever stored on this context.
        Transaction savedTx = (Transaction) asyncContext._nr_getTransaction();
        if (savedTx == null) {
            return;
        }

        savedTx.getTransactionState()
                .resume();
    }

}
