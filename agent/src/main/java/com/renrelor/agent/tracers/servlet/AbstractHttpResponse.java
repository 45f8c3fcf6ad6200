/*
 * Wraps a container response object and sets headers on it when it is an HttpServletResponse.
 */
package com.renrelor.agent.tracers.servlet;

public abstract class AbstractHttpResponse implements HttpResponse {

    protected final Object response;

    protected AbstractHttpResponse(Object response) {
        this.response = response;
    }

    public void _nr_setHeader(String headerName, String headerValue) {
        // A response of any other type is ignored: no header is set and nothing is thrown.
        if (response instanceof HttpServletResponse) {
            HttpServletResponse servletResponse = (HttpServletResponse) response;
            servletResponse.setHeader(headerName, headerValue);
        }
    }

}
