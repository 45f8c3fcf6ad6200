package com.renrelor.agent.config;

/**
 * Real User Monitoring configuration access
 * 
 */
public interface IBrowserMonitoringConfig {
  /**
   * Whether browser monitoring is automatically enabled for web application transactions.
   * 
   * @return true if real user monitoring is enabled for web application transactions
   */
  public boolean isAutoInstrumentEnabled();
}
