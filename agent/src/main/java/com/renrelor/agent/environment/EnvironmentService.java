/*
 * Creates one Environment with the service and hands that same instance to every caller of
 * getEnvironment, who read and set it; the service always reports enabled, and start and stop do
 * nothing.
 */
package com.renrelor.agent.environment;

import com.renrelor.agent.service.AbstractService;

public class EnvironmentService extends AbstractService {

    public static final String SERVICE_NAME = EnvironmentService.class.getSimpleName();

    private final Environment environment = new Environment();

    public EnvironmentService() {
        super(SERVICE_NAME);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public boolean isEnabled() {
        return true;
    }

    protected void doStart() {
    }

    protected void doStop() {
    }
}
