package com.renrelor.agent.config;

/**
 * Thread profiler configuration interface
 */
public interface IThreadProfilerConfig {

  /**
   * @return true if the thread profiler is enabled
   */
  public boolean isEnabled();

}
