/*
 * Wraps a Jetty servlet request as the agent's HttpRequest by giving the inherited delegating base
 * class up to four views of the same object. create probes the request with instanceof checks and
 * stores it under each interface it implements, leaving null otherwise. The getters hand those
 * stored views back to the base class. When the request lacks the Servlet 3.0 extension, one of
 * three Jetty-specific request extensions is adapted, so that _nr_getAsyncContext still returns
 * that Jetty line's async state object.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.tracers.servlet.AbstractDelegatingServletHttpRequest;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;
import com.renrelor.agent.tracers.servlet.HttpServletRequestExtension;
import com.renrelor.agent.tracers.servlet.ServletRequest30;
import com.renrelor.agent.tracers.servlet.ServletRequest30Extension;

public class JettyDelegatingServletHttpRequest extends AbstractDelegatingServletHttpRequest {
    private final HttpServletRequest delegate;
    private final HttpServletRequestExtension extensionDelegate;
    private final ServletRequest30 delegate30;
    private final ServletRequest30Extension extensionDelegate30;

    /**
     * Private, so instances come only from create, which resolves all four views once up front.
     */
    private JettyDelegatingServletHttpRequest(HttpServletRequest delegate, HttpServletRequestExtension extensionDelegate,
            ServletRequest30 delegate30, ServletRequest30Extension extensionDelegate30) {
        super();
        this.delegate = delegate;
        this.extensionDelegate = extensionDelegate;
        this.delegate30 = delegate30;
        this.extensionDelegate30 = extensionDelegate30;
    }

    @Override
    protected HttpServletRequest getDelegate() {
        return delegate;
    }

    @Override
    protected HttpServletRequestExtension getExtensionDelegate() {
        return extensionDelegate;
    }

    @Override
    protected ServletRequest30 getDelegate30() {
        return delegate30;
    }

    @Override
    protected ServletRequest30Extension getExtensionDelegate30() {
        return extensionDelegate30;
    }

    public static HttpRequest create(HttpServletRequest delegate) {
        HttpServletRequestExtension extensionDelegate = null;
        // A null delegate fails every instanceof check below, so every view stays null.
        if (delegate instanceof HttpServletRequestExtension) {
            extensionDelegate = (HttpServletRequestExtension) delegate;
        }
        ServletRequest30 delegate30 = null;
        if (delegate instanceof ServletRequest30) {
            delegate30 = (ServletRequest30) delegate;
        }
        ServletRequest30Extension extensionDelegate30 = null;
        // The checks run in order and the first match wins. A request that implements the Servlet
        // 3.0 extension directly is therefore never wrapped by an adapter.
        if (delegate instanceof ServletRequest30Extension) {
            extensionDelegate30 = (ServletRequest30Extension) delegate;
            // Otherwise adapt the Jetty-specific request extensions to the Servlet 3.0 extension
        } else if (delegate instanceof Jetty901RequestExtension) {
            // Each adapter calls the delegate every time it is asked rather than caching the state
            // object.
            extensionDelegate30 = new ServletRequest30Extension() {
                @Override
                public Object _nr_getAsyncContext() {
                    return ((Jetty901RequestExtension) delegate)._nr_getHttpChannelState();
                }
            };
        } else if (delegate instanceof JettyRequestExtension) {
            extensionDelegate30 = new ServletRequest30Extension() {
                @Override
                public Object _nr_getAsyncContext() {
                    return ((JettyRequestExtension) delegate)._nr_getAsyncContinuation();
                }
            };
            // Jetty 6 uses Continuations as the async context
        } else if (delegate instanceof Jetty6RequestExtension) {
            extensionDelegate30 = new ServletRequest30Extension() {
                @Override
                public Object _nr_getAsyncContext() {
                    return ((Jetty6RequestExtension) delegate)._nr_getContinuation();
                }
            };
        }
        // The same delegate reference fills every non-null slot; only the declared types differ.
        return new JettyDelegatingServletHttpRequest(delegate, extensionDelegate, delegate30, extensionDelegate30);
    }
}
