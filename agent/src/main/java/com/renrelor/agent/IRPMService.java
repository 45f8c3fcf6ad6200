package com.renrelor.agent;

/**
 * The connection of one application to the collector.
 */
public interface IRPMService {

    /**
     * Only a port set before the connect succeeds reaches the collector.
     */
    void setApplicationServerPort(int port);
}
