package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;

import java.util.concurrent.atomic.AtomicReference;

/**
 * flatMap links the promise of its inner future to its own promise (a DefaultPromise is an
 * AtomicReference whose value is then the promise it is linked to). Completing the linked promise
 * completes the root of its links without calling the root's tryComplete, so the root is
 * completed here as ScalaPromiseCompletePointCut completes a promise.
 */
@PointCut
public class ScalaLinkedPromiseCompletePointCut extends ScalaPromiseCompletePointCut {

    public ScalaLinkedPromiseCompletePointCut(ClassTransformer classTransformer) {
        super(classTransformer);
    }

    @Override
    public void handleInvocation(ClassMethodSignature sig, Object object, Object[] args) {
        // Follows the links while the value is itself a promise; the first value that is not ends
        // the walk at the root.
        Object root = object;
        // The cast holds because a DefaultPromise is an AtomicReference.
        while (((AtomicReference<?>) root).get() instanceof ScalaTransactionHolder) {
            root = ((AtomicReference<?>) root).get();
        }
        // An unlinked promise is left to ScalaPromiseCompletePointCut, which matches this same
        // tryComplete.
        if (root != object) {
            super.handleInvocation(sig, root, args);
        }
    }
}
