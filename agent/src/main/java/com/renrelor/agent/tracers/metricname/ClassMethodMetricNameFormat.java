/*
 * Builds the metric name once, at construction, as prefix/class/method.
 */
package com.renrelor.agent.tracers.metricname;

import com.renrelor.agent.tracers.ClassMethodSignature;

/**
 * Names a metric prefix/class/method, the class being the invocation target's own when there is
 * one.
 */
public class ClassMethodMetricNameFormat extends AbstractMetricNameFormat {

    private final String metricName;

    public ClassMethodMetricNameFormat(ClassMethodSignature sig, Object object, String prefix) {
        this.metricName = getMetricName(sig, object, prefix);
    }

    public String getMetricName() {
        return metricName;
    }

    public static String getMetricName(ClassMethodSignature sig, Object object, String prefix) {
        // With a target object, its runtime class name is used, so a subclass call is named after
        // the subclass; without one, slashes become dots, e.g. com/x/Foo with prefix Java and
        // method bar gives Java/com.x.Foo/bar.
        String className = object == null ? sig.getClassName().replace('/', '.') : object.getClass().getName();
        return prefix + '/' + className + '/' + sig.getMethodName();
    }
}
