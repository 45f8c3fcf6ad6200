/*
 * Adapts a Jetty 5 request to the agent's servlet request base class by handing out the wrapper
 * object held by the Jetty5HttpRequest as the delegate. Each getter reads the wrapper again on
 * every call and returns null when it lacks the wanted interface. The Servlet 3.0 delegates are
 * always null.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.tracers.servlet.AbstractDelegatingServletHttpRequest;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;
import com.renrelor.agent.tracers.servlet.HttpServletRequestExtension;
import com.renrelor.agent.tracers.servlet.ServletRequest30;
import com.renrelor.agent.tracers.servlet.ServletRequest30Extension;

public class Jetty5DelegatingServletHttpRequest extends AbstractDelegatingServletHttpRequest
{

    private final JettyServer5DispatcherPointCut.Jetty5HttpRequest delegate;

    /**
     * Private, so instances come only from create.
     */
    private Jetty5DelegatingServletHttpRequest(JettyServer5DispatcherPointCut.Jetty5HttpRequest delegate)
    {
        this.delegate = delegate;
    }

    protected HttpServletRequest getDelegate()
    {
        // Checked with instanceof rather than cast, so a wrapper of another type yields null
        // instead of an exception.
        Object wrapper = getWrapper();
        if (wrapper instanceof HttpServletRequest) { return (HttpServletRequest) wrapper; }
        return null;
    }

    protected HttpServletRequestExtension getExtensionDelegate()
    {
        Object wrapper = getWrapper();
        if (wrapper instanceof HttpServletRequestExtension) { return (HttpServletRequestExtension) wrapper; }
        return null;
    }

    protected ServletRequest30 getDelegate30()
    {
        return null;
    }

    protected ServletRequest30Extension getExtensionDelegate30()
    {
        return null;
    }

    private Object getWrapper()
    {
        return this.delegate.getWrapper();
    }

    public static HttpRequest create(JettyServer5DispatcherPointCut.Jetty5HttpRequest delegate)
    {
        return new Jetty5DelegatingServletHttpRequest(delegate);
    }
}
