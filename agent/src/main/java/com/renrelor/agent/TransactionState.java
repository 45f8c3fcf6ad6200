package com.renrelor.agent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Decides when a transaction ends. By default it ends when its root tracer finishes; a suspended
 * transaction waits for its resume or complete(), and one that async jobs hold waits for the last
 * of them. A suspension asked for while a dispatch that resumed the transaction runs is not kept:
 * a Jetty 6 continuation asks for one on the pass that resumes it, and then goes on.
 */
public class TransactionState {

    /**
     * The root transaction; its monitor guards this state and the tracer stack alike.
     */
    private Transaction transaction;
    /**
     * Jobs are compared by identity; the same job started twice counts once.
     */
    private final Set<Object> asyncJobs = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private boolean suspended;
    private boolean resumedDispatch;

    void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    protected Transaction getTransaction() {
        return transaction;
    }

    /**
     * Whether the transaction, idle now, ends.
     */
    boolean isFinished() {
        synchronized (transaction) {
            // The resumed dispatch ends here, so a later suspension is kept again.
            resumedDispatch = false;
            return !suspended && asyncJobs.isEmpty();
        }
    }

    /**
     * The root tracer's finish will not end the transaction.
     */
    public void suspendRootTracer() {
        synchronized (transaction) {
            // A request made during a resumed dispatch clears the suspension instead of setting
            // it.
            suspended = !resumedDispatch;
        }
    }

    /**
     * The transaction runs again, on the current thread.
     */
    public void resume() {
        synchronized (transaction) {
            suspended = false;
            resumedDispatch = true;
        }
        // Runs outside the lock because resumeOnCurrentThread takes other transactions' monitors.
        transaction.resumeOnCurrentThread();
    }

    /**
     * Ends the transaction now, or when its running tracers finish.
     */
    public void complete() {
        synchronized (transaction) {
            suspended = false;
        }
        transaction.endIfIdle();
    }

    public void asyncJobStarted(Object job) {
        synchronized (transaction) {
            asyncJobs.add(job);
        }
    }

    public void asyncJobFinished(Object job) {
        boolean removed;
        synchronized (transaction) {
            removed = asyncJobs.remove(job);
        }
        // A job that was never started, or that finishes twice, does not end the transaction.
        if (removed) {
            transaction.endIfIdle();
        }
    }
}
