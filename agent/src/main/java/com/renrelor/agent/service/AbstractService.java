/*
 * Keeps a service's name and routes start and stop to doStart and doStop; because both are final,
 * subclasses can hook the lifecycle only through those two methods.
 */
package com.renrelor.agent.service;

public abstract class AbstractService implements Service {

    private final String name;

    protected AbstractService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public final void start() throws Exception {
        doStart();
    }

    public final void stop() throws Exception {
        doStop();
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;
}
