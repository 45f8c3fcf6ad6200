package com.renrelor.agent.tracers.servlet;

/**
 * The methods of javax.servlet.ServletRequest the agent calls; its mixins bring it to the servlet
 * API's request types.
 */
public interface ServletRequest {

    /**
     * Per the servlet API, this is null when no attribute has that name.
     */
    Object getAttribute(String name);
}
