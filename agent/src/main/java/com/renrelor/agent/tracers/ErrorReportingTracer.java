/*
 * Behaves like DefaultTracer, but when the traced method throws, it stores the throwable in the
 * transaction before the tracer is reported finished; a normal return adds nothing.
 */
package com.renrelor.agent.tracers;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;

/**
 * A tracer whose throw becomes the transaction's error.
 */
public class ErrorReportingTracer extends DefaultTracer {

    public ErrorReportingTracer(Transaction transaction, ClassMethodSignature sig, Object object,
            MetricNameFormat metricNameFormat) {
        super(transaction, sig, object, metricNameFormat);
    }

    @Override
    protected void doFinish(Throwable throwable) {
        transaction.setThrowable(throwable);
    }
}
