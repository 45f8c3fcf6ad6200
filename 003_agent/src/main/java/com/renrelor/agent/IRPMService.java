package com.renrelor.agent;

/**
 * The connection of one application to the collector.
 */
public interface IRPMService {

    String SERVICE_NAME = "RPMService";

    void setApplicationServerPort(int port);
}
