package com.renrelor.agent.tracers.servlet;

/**
 * The agent's view of the request a transaction serves.
 */
public interface HttpRequest {

    /**
     * Any of these values may be null; the delegating implementation returns null when it lacks
     * the view it needs.
     */
    String getRequestURI();

    String getHeader(String name);

    String getCookieValue(String name);

    /**
     * The request's async context when the container has one for it; a container may throw
     * IllegalStateException when the request is not async.
     */
    AsyncContextNr getAsyncContextNr();
}
