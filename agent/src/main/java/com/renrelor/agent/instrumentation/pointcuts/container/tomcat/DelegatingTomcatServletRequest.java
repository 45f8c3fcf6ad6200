/*
 * Wraps a TomcatServletRequest as the agent's HttpRequest, using the same delegate both as the
 * base request and as its extension. The Servlet 3.0 views return null. Cookie lookup walks the
 * delegate's indexed cookie accessors, and any error is logged and turned into a null result.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.Agent;
import com.renrelor.agent.tracers.servlet.AbstractDelegatingServletHttpRequest;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;
import com.renrelor.agent.tracers.servlet.HttpServletRequestExtension;
import com.renrelor.agent.tracers.servlet.ServletRequest30;
import com.renrelor.agent.tracers.servlet.ServletRequest30Extension;

import java.text.MessageFormat;
import java.util.logging.Level;

public class DelegatingTomcatServletRequest extends AbstractDelegatingServletHttpRequest
{

    private final TomcatServletRequest delegate;

    /**
     * Private, so instances come only from create.
     */
    private DelegatingTomcatServletRequest(final TomcatServletRequest delegate) {
        this.delegate = delegate;
    }

    @Override
    protected HttpServletRequest getDelegate() {
        return this.delegate;
    }

    @Override
    protected HttpServletRequestExtension getExtensionDelegate() {
        return this.delegate;
    }

    @Override
    protected ServletRequest30 getDelegate30() {
        // There is no Servlet 3.0 view for this wrapper; callers of these two getters receive
        // null.
        return null;
    }

    @Override
    protected ServletRequest30Extension getExtensionDelegate30() {
        return null;
    }

    @Override
    public String getCookieValue(final String name) {
        try {
            return this.doGetCookieValue(name);
        }
        catch (Throwable t) {
            // The message is formatted before the level check. The full stack trace is logged only
            // at FINEST; at FINER a single line is logged instead.
            final String msg = MessageFormat.format("Exception in {0}.getCookieValue(String): {1}", this.delegate.getClass().getName(), t);
            if (Agent.LOG.isLoggable(Level.FINEST)) {
                Agent.LOG.log(Level.FINEST, msg, t);
            }
            else if (Agent.LOG.isLoggable(Level.FINER)) {
                Agent.LOG.finer(msg);
            }
            return null;
        }
    }

    private String doGetCookieValue(final String name) {
        final int count = this.delegate._nr_getCookieCount();
        // Linear scan from index 0 to count-1 where the first name match wins, so for duplicate
        // cookie names the earliest value is returned. A null name throws NullPointerException at
        // equals, which getCookieValue turns into null.
        for (int i = 0; i < count; ++i) {
            final String cookieName = this.delegate._nr_getCookieName(i);
            if (name.equals(cookieName)) {
                return this.delegate._nr_getCookieValue(i);
            }
        }
        return null;
    }

    /**
     * Returns the wrapper typed as HttpRequest, which is what the dispatcher point cut hands back.
     */
    public static HttpRequest create(final TomcatServletRequest delegate) {
        return new DelegatingTomcatServletRequest(delegate);
    }
}
