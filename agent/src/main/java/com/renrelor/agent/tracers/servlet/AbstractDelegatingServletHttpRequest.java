/*
 * Implements HttpRequest by asking the subclass for the needed delegate on every call and
 * returning null whenever that delegate is absent.
 */
package com.renrelor.agent.tracers.servlet;

/**
 * An {@link HttpRequest} over a request seen through the agent's servlet views; each view is null
 * when the request lacks it.
 */
public abstract class AbstractDelegatingServletHttpRequest implements HttpRequest {

    protected abstract HttpServletRequest getDelegate();

    protected abstract HttpServletRequestExtension getExtensionDelegate();

    protected abstract ServletRequest30 getDelegate30();

    protected abstract ServletRequest30Extension getExtensionDelegate30();

    public String getRequestURI() {
        HttpServletRequest delegate = getDelegate();
        return delegate == null ? null : delegate.getRequestURI();
    }

    public String getHeader(String name) {
        HttpServletRequest delegate = getDelegate();
        return delegate == null ? null : delegate.getHeader(name);
    }

    public String getCookieValue(String name) {
        HttpServletRequestExtension extension = getExtensionDelegate();
        // Cookies come back as plain objects through the extension mapper; a missing extension or
        // a null array means no cookie matches.
        Object[] cookies = extension == null ? null : extension._nr_getCookies();
        if (cookies != null) {
            for (Object cookie : cookies) {
                // Entries not seen through the Cookie mixin are skipped, and when names repeat,
                // the first match wins.
                if (cookie instanceof Cookie && name.equals(((Cookie) cookie).getName())) {
                    return ((Cookie) cookie).getValue();
                }
            }
        }
        return null;
    }

    public AsyncContextNr getAsyncContextNr() {
        ServletRequest30Extension extension = getExtensionDelegate30();
        Object asyncContext = extension == null ? null : extension._nr_getAsyncContext();
        // An async context not seen as AsyncContextNr counts as none and gives null.
        return asyncContext instanceof AsyncContextNr ? (AsyncContextNr) asyncContext : null;
    }
}
