/*
 * Traces one servlet invocation, passing "Servlet" to the metric name format, and keeps the
 * servlet object's identity hash so ServletTracerFactory can skip a nested call on that same
 * object.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.ErrorReportingTracer;
import com.renrelor.agent.tracers.IdentityTracer;
import com.renrelor.agent.tracers.metricname.ClassMethodMetricNameFormat;

public final class ServletTracer extends ErrorReportingTracer
  implements IdentityTracer
{
  /**
   * Compared by ServletTracerFactory.isIdentical against the next intercepted servlet's identity
   * hash.
   */
  private final int identityHashCode;

  public ServletTracer(PointCut pc, Transaction transaction, ClassMethodSignature sig, Object servlet, Object[] args, int identityHashCode)
  {
    super(transaction, sig, servlet, new ClassMethodMetricNameFormat(sig, servlet, "Servlet"));




    this.identityHashCode = identityHashCode;
  }

  public int getIdentityHashCode() {
    return this.identityHashCode;
  }
}
