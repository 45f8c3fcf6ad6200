package com.renrelor.agent.tracers;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;

/**
 * Times a call from its construction to its finish, and records it in the transaction under the
 * metric name of its format (none when the format is null).
 */
public class DefaultTracer implements Tracer {

    protected final Transaction transaction;
    private final MetricNameFormat metricNameFormat;
    /**
     * Taken at construction, so the time counts from the tracer's creation.
     */
    private final long startTime = System.nanoTime();
    private long duration;

    public DefaultTracer(Transaction transaction, ClassMethodSignature classMethodSignature, Object invocationTarget,
            MetricNameFormat metricNameFormat) {
        this.transaction = transaction;
        this.metricNameFormat = metricNameFormat;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getMetricName() {
        return metricNameFormat == null ? null : metricNameFormat.getMetricName();
    }

    /**
     * Nanoseconds from the start to the finish.
     */
    public long getDuration() {
        // 0 until the tracer finishes.
        return duration;
    }

    public final void finish(int opcode, Object returnValue) {
        // Started at 1,000 ns and finished at 4,500 ns gives 3,500.
        duration = System.nanoTime() - startTime;
        try {
            doFinish(opcode, returnValue);
        } finally {
            transaction.tracerFinished(this);
            reset();
        }
    }

    public final void finish(Throwable throwable) {
        duration = System.nanoTime() - startTime;
        try {
            doFinish(throwable);
        } finally {
            transaction.tracerFinished(this);
            reset();
        }
    }

    protected void doFinish(int opcode, Object returnValue) {
    }

    protected void doFinish(Throwable throwable) {
    }

    /**
     * Called once the tracer is finished, to drop what it holds.
     */
    protected void reset() {
    }
}
