package com.renrelor.agent.config;

import java.util.Collection;

/**
 * The JMX Configuration interface
 */
public interface IJmxConfig {

  /**
   * @return true if JMX is enabled
   */
  public boolean isEnabled();

  /**
   * Whether the agent may create its own MBeanServer.
   * 
   * @return true if the agent is allowed to create its own MBeanServer
   */
  public boolean isCreateMbeanServer();

  /**
   * Allows specific frameworks using mbeans to be disabled.
   * 
   * @return a collection of framework names in which JMX will not be used
   */
  public Collection<String> getDisabledJmxFrameworks();
}
