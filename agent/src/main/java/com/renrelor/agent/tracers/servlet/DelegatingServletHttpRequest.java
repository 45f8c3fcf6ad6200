package com.renrelor.agent.tracers.servlet;

/**
 * An {@link HttpRequest} implementation that supports both servlet 2.5 and
 * servlet 3.0 {@link HttpServletRequest} implementations.
 * 
 */
public class DelegatingServletHttpRequest extends AbstractDelegatingServletHttpRequest {

    /**
     * Only the delegate is always set. Each of the other three is null unless the request
     * implements the matching interface.
     */
    private final HttpServletRequest delegate;
    private final HttpServletRequestExtension extensionDelegate;
    private final ServletRequest30 delegate30;
    private final ServletRequest30Extension extensionDelegate30;

    /**
     * Constructor is private; call the static method create instead.
     * 
     * @param delegate
     *            - Request object to wrap
     */
    private DelegatingServletHttpRequest(HttpServletRequest delegate, HttpServletRequestExtension extensionDelegate,
            ServletRequest30 delegate30, ServletRequest30Extension extensionDelegate30) {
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

    /**
     * Each optional interface is probed independently. A plain 2.5 request yields null for all
     * three extras, and subclasses must handle any combination.
     */
    public static HttpRequest create(HttpServletRequest delegate) {
        HttpServletRequestExtension extensionDelegate = null;
        // Is the delegate a servlet 2.5 impl that we can extend
        if (delegate instanceof HttpServletRequestExtension) {
            extensionDelegate = (HttpServletRequestExtension) delegate;
        }

        ServletRequest30 delegate30 = null;
        // is the delegate a servlet 3.0 impl
        if (delegate instanceof ServletRequest30) {
            delegate30 = (ServletRequest30) delegate;
        }

        ServletRequest30Extension extensionDelegate30 = null;
        // is the delegate a servlet 3.0 impl that we can extend
        if (delegate instanceof ServletRequest30Extension) {
            extensionDelegate30 = (ServletRequest30Extension) delegate;
        }

        // The private constructor ensures the fields always agree with the delegate's runtime
        // type.
        return new DelegatingServletHttpRequest(delegate, extensionDelegate, delegate30, extensionDelegate30);
    }

}
