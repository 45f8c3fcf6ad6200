package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.config.ITransactionTracerConfig;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.DefaultTracer;
import com.renrelor.agent.tracers.DispatcherTracer;
import com.renrelor.agent.tracers.SkipTracerException;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.WebRequestDispatcher;
import com.renrelor.agent.tracers.metricname.ClassMethodMetricNameFormat;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;
import com.renrelor.agent.tracers.metricname.SimpleMetricNameFormat;

import java.util.logging.Level;

/**
 * Root tracer for a web request. Request and response access goes through the WebRequestDispatcher
 * it installs on the transaction.
 */
public class BasicRequestDispatcherTracer extends DefaultTracer implements DispatcherTracer {

    private volatile WebRequestDispatcher webDispatcher;

    /**
     * Create a new dispatcher tracer.
     * 
     * @param transaction
     *            the transaction
     * @param classMethodSignature
     *            used to record the ClassMethodSignature for this Tracer
     * @param object
     *            the invocation target for this Tracer
     * @param request
     *            the request serviced by this application
     * @param response
     *            the response serviced by this application
     */
    public BasicRequestDispatcherTracer(Transaction transaction, ClassMethodSignature classMethodSignature,
            Object object, HttpRequest request, HttpResponse response) {
        // Builds the same name format as BasicRequestDispatcherPointCut.getMetricNameFormat.
        this(transaction, classMethodSignature, object, request, response, new SimpleMetricNameFormat(
                "RequestDispatcher", ClassMethodMetricNameFormat.getMetricName(classMethodSignature, object,
                        "RequestDispatcher")));
    }

    /**
     * Create a new dispatcher tracer with a metric name formatter.
     * 
     * @param transaction
     *            the transaction
     * @param classMethodSignature
     *            used to record the ClassMethodSignature for this Tracer
     * @param object
     *            the invocation target for this Tracer
     * @param request
     *            the request serviced by this application
     * @param response
     *            the response serviced by this application
     * @param metricNameFormatter
     *            formats the metric name
     */
    public BasicRequestDispatcherTracer(Transaction transaction, ClassMethodSignature classMethodSignature,
            Object object, HttpRequest request, HttpResponse response, MetricNameFormat metricNameFormatter) {
        // The dispatcher is installed on the transaction before the root check. Even when this
        // tracer is skipped, the transaction keeps the new dispatcher.
        super(transaction, classMethodSignature, object, metricNameFormatter);
        webDispatcher = new WebRequestDispatcher(request, response, transaction);
        transaction.setDispatcher(webDispatcher);
        Tracer rootTracer = transaction.getRootTracer();
        if (rootTracer != null) {
            // Skip this tracer since we already have a root
            throw new SkipTracerException();
        }
    }

    /**
     * These delegating methods need the dispatcher, which reset() clears, so they must only be
     * called before reset.
     */
    public final HttpResponse getResponse() {
        return webDispatcher.getResponse();
    }

    @Override
    public final String getUri() {
        return webDispatcher.getUri();
    }

    @Override
    public final String getCookieValue(String cookieName) {
        return webDispatcher.getCookieValue(cookieName);
    }

    @Override
    public final String getHeader(String headerName) {
        return webDispatcher.getHeader(headerName);
    }

    @Override
    public final HttpRequest getRequest() {
        return webDispatcher.getRequest();
    }

    public void setRequest(HttpRequest request) {
        webDispatcher.setRequest(request);
    }

    public void setResponse(HttpResponse response) {
        webDispatcher.setResponse(response);
    }

    public void setTransactionName() {
        webDispatcher.setTransactionName();
    }

    public boolean isIgnoreApdex() {
        return webDispatcher.isIgnoreApdex();
    }

    @Override
    protected void reset() {
        super.reset();
        // Drop the reference to the dispatcher so it can be collected.
        webDispatcher = null;
    }

    /**
     * Notice the end of the invocation.
     * 
     * @param throwable
     *            the Throwable thrown by the method, if any
     * @see com.renrelor.agent.tracers.DefaultTracer#doFinish(java.lang.Throwable)
     */
    @Override
    protected final void doFinish(Throwable throwable) {
        // Failures from noticeFinish or setThrowable are logged at FINE and never propagate into
        // the instrumented method.
        try {
            noticeFinish(this.webDispatcher.getRequest(), throwable);
            // We call setThrowable here just to ensure that if the transaction
            // exits abnormally for some reason, we still capture the throwable.
            this.transaction.setThrowable(throwable);
        } catch (Exception e) {
            // Eat it -- noticing the end of the invocation must not stop the
            // app from working
            Agent.LOG.log(Level.FINE,
                    "An error occurred calling noticeFinish() for dispatcher tracer with an exception", e);
        }
    }

    /**
     * Notice the end of the invocation.
     * 
     * @param request
     *            the request
     * @param throwable
     *            the Throwable thrown by the called method, if any
     * @throws Exception
     *             noticing the end of a method must not throw
     */
    protected void noticeFinish(Object request, Throwable throwable) throws Exception {
    }

    /**
     * Nothing happens here when the transaction finishes.
     */
    public void transactionFinished(String transactionName) {

    }

    /**
     * Uses the request tracer settings, consistent with isWebTransaction returning true.
     */
    public ITransactionTracerConfig getTransactionTracerConfig() {
        return this.transaction.getAgentConfig()
                .getRequestTransactionTracerConfig();
    }

    public boolean isWebTransaction() {
        return true;
    }

    /**
     * Always false here, including for dispatches that later go async.
     */
    public boolean isAsyncTransaction() {
        return false;
    }
}
