/*
 * Returns fixed names given at construction; unlike AbstractMetricNameFormat, its segment URI is
 * null rather than empty.
 */
package com.renrelor.agent.tracers.metricname;

public class SimpleMetricNameFormat implements MetricNameFormat {

    private final String metricName;
    private final String transactionSegmentName;

    /**
     * The single name serves as both the metric name and the segment name.
     */
    public SimpleMetricNameFormat(String metricName) {
        this.transactionSegmentName = metricName;
        this.metricName = metricName;
    }

    public SimpleMetricNameFormat(String metricName, String transactionSegmentName) {
        this.metricName = metricName;
        this.transactionSegmentName = transactionSegmentName;
    }

    /**
     * Final, so subclasses may change the segment name but never the metric name.
     */
    public final String getMetricName() {
        return metricName;
    }

    public String getTransactionSegmentName() {
        return transactionSegmentName;
    }

    public String getTransactionSegmentUri() {
        return null;
    }

}
