/*
 * On each call of DefaultPromise's no-argument constructor, ties the new promise to the thread's
 * current transaction and registers the promise as one of that transaction's async jobs. The
 * pointcut is its own entry handler, so the hook creates no tracer.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.EntryInvocationHandler;
import com.renrelor.agent.tracers.PointCutInvocationHandler;

/**
 * A promise created while a transaction with a root tracer runs on the thread holds that
 * transaction and is one of its async jobs, which ScalaPromiseCompletePointCut finishes.
 */
@PointCut
public class ScalaPromiseCreatePointCut extends com.renrelor.agent.instrumentation.PointCut implements EntryInvocationHandler {

    public ScalaPromiseCreatePointCut(ClassTransformer classTransformer) {
        // Only the constructor with descriptor ()V is matched, so promises built through any other
        // constructor are never bound.
        super(new PointCutConfiguration(ScalaPromiseCreatePointCut.class.getName(), "scala_instrumentation", true),
                new ExactClassMatcher("scala/concurrent/impl/Promise$DefaultPromise"), new ExactMethodMatcher("<init>", "()V"));
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        // Returning itself makes the entry hook call handleInvocation directly instead of asking
        // for a tracer.
        return this;
    }

    public void handleInvocation(ClassMethodSignature sig, Object promise, Object[] args) {
        Transaction tx = Transaction.getTransaction();
        // The instanceof check is false when the mixin was not applied to this promise's class;
        // without a root tracer the promise is left unbound.
        if (promise instanceof ScalaTransactionHolder && tx.getRootTracer() != null) {
            ((ScalaTransactionHolder) promise)._nr_setTransaction(tx);
            // The promise object itself is the job registered with the transaction state.
            tx.getTransactionState().asyncJobStarted(promise);
        }
    }
}
