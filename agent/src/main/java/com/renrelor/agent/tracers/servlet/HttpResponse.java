package com.renrelor.agent.tracers.servlet;

/**
 * The agent's view of the response a transaction serves.
 */
public interface HttpResponse {

    /**
     * Each getter may throw, so callers must handle the failure.
     */
    int _nr_getResponseStatus() throws Exception;

    String _nr_getResponseStatusMessage() throws Exception;

    String _nr_getContentType() throws Exception;

    void _nr_setHeader(String name, String value);
}
