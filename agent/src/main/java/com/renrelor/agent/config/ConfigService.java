/*
 * Wraps the AgentConfig given at construction as a service registered under its simple class name;
 * getAgentConfig returns that same instance, the service always reports enabled, and starting or
 * stopping it does nothing.
 */
package com.renrelor.agent.config;

import com.renrelor.agent.service.AbstractService;

/**
 * Holds the agent's configuration.
 */
public class ConfigService extends AbstractService {

  public static final String SERVICE_NAME = ConfigService.class.getSimpleName();

  private final AgentConfig agentConfig;

  public ConfigService(AgentConfig agentConfig) {
    super(SERVICE_NAME);
    this.agentConfig = agentConfig;
  }

  public AgentConfig getAgentConfig() {
    return agentConfig;
  }

  public boolean isEnabled() {
    return true;
  }

  protected void doStart() {
  }

  protected void doStop() {
  }
}
