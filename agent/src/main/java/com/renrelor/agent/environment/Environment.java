package com.renrelor.agent.environment;

/**
 * What the agent learns of the server it runs in, sent with the connect.
 */
public class Environment {

    /**
     * Volatile so a value one thread sets is seen by others; port is 0 until set.
     */
    private volatile String dispatcher;
    private volatile String dispatcherVersion;
    private volatile int port;

    public String getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(String dispatcher) {
        this.dispatcher = dispatcher;
    }

    public String getDispatcherVersion() {
        return dispatcherVersion;
    }

    public void setDispatcherVersion(String dispatcherVersion) {
        this.dispatcherVersion = dispatcherVersion;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
