package com.renrelor.agent.tracers;

import com.renrelor.agent.tracers.servlet.HttpRequest;

/**
 * The tracer of the call that dispatches a web request.
 */
public interface DispatcherTracer extends Tracer {

    String getUri();

    String getCookieValue(String cookieName);

    String getHeader(String headerName);

    HttpRequest getRequest();
}
