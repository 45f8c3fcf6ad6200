/*
 * Container callbacks for an async request, created by AsyncContextTracer. Each callback finds the
 * transaction stored on the instrumented async context and updates it. Completion ends the
 * transaction state, while a timeout or an error only records a 500 status or the throwable on the
 * transaction.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

/*
 * The listeners should only be created from the AsyncContextTracer, which uses flags on the AsyncContextNr instance
 * to ensure only one listener is added.
 */
public class AsyncListenerImpl implements AsyncListener {

    public void onComplete(AsyncEvent event) throws IOException {
        Agent.LOG.finer("OnComplete");
        AsyncContextNr asyncContext = getAsyncContext(event);

        Transaction tx = (Transaction) asyncContext._nr_getTransaction();
        if (tx != null) {
            // This is the only callback here that completes the transaction state.
            tx.getTransactionState().complete();
        }
    }

    public void onTimeout(AsyncEvent event) throws IOException {
        Agent.LOG.finer("OnTimeout");
        AsyncContextNr asyncContext = getAsyncContext(event);

        Transaction tx = (Transaction) asyncContext._nr_getTransaction();
        if (tx == null) {
            return;
        }

        // A timeout is recorded as a server error with a fixed message; the transaction state is
        // left as it is.
        tx.setStatus(500);
        tx.setStatusMessage("Async timeout event");
    }

    public void onError(AsyncEvent event) throws IOException {
        AsyncContextNr asyncContext = getAsyncContext(event);
     
        Transaction tx = (Transaction) asyncContext._nr_getTransaction();
        if (tx == null) {
            return;
        }

        Throwable t = event.getThrowable();
        // An error event without a throwable leaves the transaction unchanged.
        if (t == null) {
            return;
        }
        tx.setThrowable(t);

        if (Agent.LOG.isLoggable(Level.FINER)) {
            String msg = MessageFormat.format("OnError AsyncEvent: {0}", t);
            Agent.LOG.finer(msg);
        }
    }

    public void onStartAsync(AsyncEvent event) throws IOException {
        Agent.LOG.finer("OnStartAsync");
    }
    

    /**
     * Returns null for a context that is not mixed in with AsyncContextNr.
     */
    private AsyncContextNr getAsyncContext(AsyncEvent event) {
        Object ac = event.getAsyncContext();
        if (ac instanceof AsyncContextNr) {
            return (AsyncContextNr) ac;
        }

        return null;
    }
}
