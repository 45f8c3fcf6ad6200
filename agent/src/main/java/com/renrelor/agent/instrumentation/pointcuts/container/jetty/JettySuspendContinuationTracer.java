/*
 * Tracer for a Jetty continuation suspend call. During construction it suspends the current
 * transaction through the base class when the invocation target implements `AsyncContextNr`;
 * otherwise it only logs at FINEST.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;
import com.renrelor.agent.tracers.servlet.AbstractAsyncContextTracer;
import com.renrelor.agent.tracers.servlet.AsyncContextNr;

import java.text.MessageFormat;

public class JettySuspendContinuationTracer extends AbstractAsyncContextTracer {

	public JettySuspendContinuationTracer(Transaction transaction, ClassMethodSignature sig, Object invocationTarget, MetricNameFormat metricNameFormat) {
		super(transaction, sig, invocationTarget, metricNameFormat);
		this.initialize(invocationTarget);
	}
	
	private void initialize(Object invocationTarget) {
		AsyncContextNr asyncContext = null;

		if (invocationTarget instanceof AsyncContextNr) {
			asyncContext = (AsyncContextNr) invocationTarget;
		}

		// When the target lacks the interface, the transaction stays active and only a message is
		// logged; a null target reaches this branch and `getClass` then throws
		// `NullPointerException`.
		if (asyncContext == null) {
			String msg = MessageFormat.format("Continuation {0} is not an instance of {1}",
					invocationTarget.getClass().getName(), AsyncContextNr.class.getName());
			Agent.LOG.finest(msg);
		} else {
			suspendTransaction(asyncContext);
		}
	}
}
