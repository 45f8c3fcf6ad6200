/*
 * Exposes a Jetty 5 response as the agent's HttpResponse. Status code and reason come straight
 * from the Jetty5HttpResponse, while header writes and the content type go through its wrapper
 * object as resolved by JettyResponse.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.tracers.servlet.HttpResponse;

public class Jetty5DelegatingServletHttpResponse implements HttpResponse {

    private final JettyServer5DispatcherPointCut.Jetty5HttpResponse delegate;

    private Jetty5DelegatingServletHttpResponse(JettyServer5DispatcherPointCut.Jetty5HttpResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    public int _nr_getResponseStatus() throws Exception {
        return this.delegate.getStatus();
    }

    @Override
    public String _nr_getResponseStatusMessage() throws Exception {
        return this.delegate.getReason();
    }

    @Override
    public void _nr_setHeader(String name, String value) {
        HttpResponse httpResponse = getHttpResponse();
        // When the wrapper cannot be resolved to a response, the header is dropped rather than
        // raising an error.
        if (httpResponse == null) {
            return;
        }
        httpResponse._nr_setHeader(name, value);
    }

    @Override
    public String _nr_getContentType() throws Exception {
        HttpResponse httpResponse = getHttpResponse();
        // Same null case as the header setter, reported to callers as an unknown content type.
        if (httpResponse == null) {
            return null;
        }
        return httpResponse._nr_getContentType();
    }

    /**
     * Resolved afresh on each call, so the wrapper is never cached here.
     */
    private HttpResponse getHttpResponse() {
        Object wrapper = this.delegate.getWrapper();
        return JettyResponse.getJettyResponse(wrapper);
    }

    public static HttpResponse create(JettyServer5DispatcherPointCut.Jetty5HttpResponse delegate)
    {
        return new Jetty5DelegatingServletHttpResponse(delegate);
    }
}
