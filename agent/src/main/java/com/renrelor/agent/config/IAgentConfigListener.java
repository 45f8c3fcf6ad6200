package com.renrelor.agent.config;

/**
 * A service that accepts configuration changes.
 * 
 */
public interface IAgentConfigListener {
  /**
   * Called when the agent configuration changes.
   * 
   * @param appName
   *          the application that experienced the configuration change
   * @param agentConfig
   *          the agent configuration
   */
  public void configChanged(String appName, IAgentConfig agentConfig);
}
