package com.renrelor.agent.config;

/**
 * Named transaction configuration.
 */
public interface INamedTransactionConfig {
  /**
   * This method returns the configured apdex t value for the named transaction.
   * 
   * @param transactionName the name of the transaction
   * 
   * @return configured apdex t in milliseconds
   */
  public long getApdexTInMillis(String transactionName);
}
