package com.renrelor.agent.service;

/**
 * A part of the agent that ServiceFactory holds by name.
 */
public interface Service {

    /**
     * The key ServiceFactory stores the service under; a later service with the same name replaces
     * the earlier one.
     */
    String getName();

    void start() throws Exception;

    void stop() throws Exception;

    boolean isEnabled();
}
