package com.renrelor.agent.tracers.metricname;

/**
 * Supports formatting of metric names for tracers when the metric name is
 * computed at runtime.
 * 
 */
public interface MetricNameFormat {

    /**
     * Get the metric name for a tracer.
     * 
     * @return the fully-formed metric name (must not end in '/')
     */
    String getMetricName();

    /**
     * Get a short name for a {@code TransactionSegment}.
     * 
     * @return the short name for this {@code TransactionSegment}
     */
    String getTransactionSegmentName();

    /**
     * Get the URI for a {@code TransactionSegment}. This value is used for
     * transaction traces.
     * 
     * @return segment URI
     */
    String getTransactionSegmentUri();
}
