/*
 * Base format whose segment name defaults to the metric name and whose segment URI is the empty
 * string; subclasses supply only getMetricName.
 */
package com.renrelor.agent.tracers.metricname;

public abstract class AbstractMetricNameFormat implements MetricNameFormat {

    public String getTransactionSegmentName() {
        return getMetricName();
    }

    public String getTransactionSegmentUri() {
        return "";
    }
}
