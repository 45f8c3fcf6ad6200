package com.renrelor.agent.config;

/**
 * Cross process configuration access interface.
 */
public interface ICrossProcessConfig {

  /**
   * Tests whether the specified applications are trusted for cross application tracing.
   * 
   * @param accountId
   *          the requested application's account_id from the inbound payload.
   * @return true if the requested application is trusted for CAT
   */
  boolean isTrustedAccountId(String accountId);

  /*
   * Get this agent's cross process id.
   * 
   * @return the cross process id
   */
  public String getCrossProcessId();

  /*
   * Get this agent's obfuscated cross process ID
   * 
   * @return the cross_process_id obfuscated with the encoding key specified in
   * the configuration
   * 
   * @see com.renrelor.agent.config.ICrossProcessConfig#getCrossProcessId()
   */
  public String getEncodedCrossProcessId();

  /**
   * Get the encoding key for this agent's cross_process_id.
   * 
   * @return the encoding key
   */
  public String getEncodingKey();

  /**
   * Get the configuration value of the cross_application_tracer property.
   * <p>
   * This property determines whether cross application tracing is enabled.
   * @return the configuration value of the cross_application_tracer property
   */
  public boolean isCrossApplicationTracing();
}
