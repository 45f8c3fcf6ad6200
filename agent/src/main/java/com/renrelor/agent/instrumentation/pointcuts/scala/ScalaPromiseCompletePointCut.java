/*
 * Hooks DefaultPromise.tryComplete(Try) so that when a Scala promise tied to an agent transaction
 * completes, its held tracer is finished and the transaction is told the async job ended. The
 * class is its own invocation handler, receiving the promise as object and the Try as args[0].
 * Steps run in this order: the tracer is finished and cleared, a failure's exception goes to the
 * root transaction, then asyncJobFinished is called.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.deps.org.objectweb.asm.Opcodes;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.instrumentation.pointcuts.asynchttp.AsyncHttpClientTracer;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.EntryInvocationHandler;
import com.renrelor.agent.tracers.PointCutInvocationHandler;
import com.renrelor.agent.tracers.Tracer;

/**
 * Pointcut for handling when scala futures are completed, success or not
 */
@PointCut
public class ScalaPromiseCompletePointCut extends com.renrelor.agent.instrumentation.PointCut
        implements EntryInvocationHandler {
	
    public static final boolean DEFAULT_ENABLED = true;

    private static final String POINT_CUT_NAME = ScalaPromiseCompletePointCut.class.getName();
    private static final String TRY_COMPLETE_METHOD = "tryComplete";
    /**
     * One scala.util.Try argument and a boolean return, so args[0] in the handler is the Try
     * passed in.
     */
    private static final String TRY_COMPLETE_DESC = "(Lscala/util/Try;)Z";

    public ScalaPromiseCompletePointCut(ClassTransformer classTransformer) {
        super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
    }

    private static PointCutConfiguration createPointCutConfig() {
        // Enabled by default through DEFAULT_ENABLED, in the scala_instrumentation group.
        return new PointCutConfiguration(POINT_CUT_NAME, "scala_instrumentation", DEFAULT_ENABLED);
    }

    private static ClassMatcher createClassMatcher() {
        return new ExactClassMatcher("scala/concurrent/impl/Promise$DefaultPromise");
    }

    private static MethodMatcher createMethodMatcher() {
        return new ExactMethodMatcher(TRY_COMPLETE_METHOD, TRY_COMPLETE_DESC);
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        return this;
    }

    @Override
    public void handleInvocation(ClassMethodSignature sig, Object object, Object[] args) {

        if (object instanceof ScalaTransactionHolder) {
        	ScalaTransactionHolder promise = (ScalaTransactionHolder) object;
            Transaction tx = (Transaction) promise._nr_getTransaction();
            // Without a transaction or root tracer nothing is finished or reported, not even the
            // job end.
            if (tx == null || tx.getRootTracer() == null) {
                return;
            }
            
            finishTracer(promise,args);

            // A failed promise records its exception on the root transaction
            if (args[0] instanceof ScalaFailure) {
                Throwable t = ((ScalaFailure) args[0])._nr_exception();
                tx.getRootTransaction().setThrowableIfNone(t);
            }
            tx.getTransactionState().asyncJobFinished(promise);
        }
       
    }

	/**
	 * A Success ends the tracer with ARETURN and the Success, a Failure with its exception. For
	 * example, a Success holding a response, with an AsyncHttpClientTracer held, first sets that
	 * response, then calls finish(ARETURN, success).
	 */
	private void finishTracer(ScalaTransactionHolder promise, Object[] args) {
		 if (promise instanceof ScalaTracerHolder) {
			 ScalaTracerHolder tracerHolder = (ScalaTracerHolder) promise;
        	 if(tracerHolder._nr_getTracer() instanceof Tracer) {
	        	 Tracer tracer = (Tracer) tracerHolder._nr_getTracer();
	        	 ((Transaction) promise._nr_getTransaction()).tracerStarted(tracer);
	        	 // Only a starting value: a Success replaces it, and a Failure uses the throwable
	        	 // overload instead.
	        	 int opcode = Opcodes.ATHROW;
        		 if(args[0] instanceof ScalaSuccess) {
        			 ScalaSuccess success = (ScalaSuccess) args[0];
        			 if (tracer instanceof AsyncHttpClientTracer) {
        				 ((AsyncHttpClientTracer) tracer).setResponse(success._nr_value());
        			 }
	        		 opcode = Opcodes.ARETURN;
		        	 tracer.finish(opcode,success);
	        	 } else if(args[0] instanceof ScalaFailure) {
	        		 tracer.finish( ((ScalaFailure) args[0])._nr_exception());
	        	 }
	        	 // Cleared even when args[0] is neither Success nor Failure, so a later
	        	 // tryComplete on this promise finds no Tracer to finish.
	        	 tracerHolder._nr_setTracer(null);
        	 }
        }	
	}

}
