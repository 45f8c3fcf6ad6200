package com.renrelor.agent.config;

/**
 * The agent's configuration.
 */
public interface IAgentConfig {

  /**
   * The application's name as configured.
   */
  String getApplicationName();
}
