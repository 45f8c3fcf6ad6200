package com.renrelor.agent.config;

/**
 * Interface for the jar collector configuration
 */
public interface IJarCollectorConfig {
  /**
   * @return Whether the jar collector is enabled or disabled
   */
  public boolean isEnabled();
}
