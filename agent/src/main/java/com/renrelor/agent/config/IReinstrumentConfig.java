package com.renrelor.agent.config;

/**
 * A configuration interface that provides a way to obtain parameters related to dynamic re-instrumentation at runtime.
 */
public interface IReinstrumentConfig {
  /**
   * Whether re-instrumentation is enabled.
   * 
   * @return true if retransformation at runtime is permitted
   */
  public boolean isEnabled();

}
