/*
 * Wraps the parsed YAML map and returns each top-level setting with a default when it is absent.
 * The error_collector, browser_monitoring and cross_application_tracer sections become typed
 * objects, built once in the constructor. The class_transformer section is handed out as a raw
 * map.
 */
package com.renrelor.agent.config;

import java.util.Collections;
import java.util.Map;

/**
 * The whole renrelor config: the top-level keys, and its sections.
 */
public class AgentConfig extends Config implements IAgentConfig {

  private final ErrorCollectorConfig errorCollectorConfig;
  private final BrowserMonitoringConfig browserMonitoringConfig;
  private final CrossProcessConfig crossProcessConfig;
  /**
   * An instance of the interface with nothing overridden, so every request transaction tracer
   * setting comes from the interface itself.
   */
  private final ITransactionTracerConfig requestTransactionTracerConfig = new ITransactionTracerConfig() {
  };

  public AgentConfig(Map<?, ?> props) {
    super(props, "renrelor.config");
    // The error collector gets this config as well as its own section.
    errorCollectorConfig = new ErrorCollectorConfig(this, getSection("error_collector"));
    browserMonitoringConfig = new BrowserMonitoringConfig(getSection("browser_monitoring"));
    crossProcessConfig = new CrossProcessConfig(getSection("cross_application_tracer"));
  }

  public String getApplicationName() {
    return getProperty("app_name", "My Application");
  }

  public String getLicenseKey() {
    // Defaults to an empty key, which invoke still URL-encodes into the query.
    return getProperty("license_key", "");
  }

  public String getLogFileName() {
    return getProperty("log_file_name", "renrelor_agent.log");
  }

  public String getLogLevel() {
    return getProperty("log_level", "info");
  }

  /**
   * The collector's host and port.
   */
  public String getHost() {
    return getProperty("host", "localhost");
  }

  public int getPort() {
    // Defaults to port 8081 on localhost when host or port is absent.
    return getProperty("port", 8081);
  }

  /**
   * Seconds between two harvests.
   */
  public int getHarvestInterval() {
    // Defaults to 60 seconds. HarvestService uses this value as both the initial delay and the
    // period.
    return getProperty("harvest_interval", 60);
  }

  public boolean isAutoAppNamingEnabled() {
    // Off unless the config turns it on; transaction naming is on unless turned off.
    return getProperty("enable_auto_app_naming", Boolean.FALSE);
  }

  public boolean isAutoTransactionNamingEnabled() {
    return getProperty("enable_auto_transaction_naming", Boolean.TRUE);
  }

  public ErrorCollectorConfig getErrorCollectorConfig() {
    return errorCollectorConfig;
  }

  public BrowserMonitoringConfig getBrowserMonitoringConfig() {
    return browserMonitoringConfig;
  }

  public CrossProcessConfig getCrossProcessConfig() {
    return crossProcessConfig;
  }

  public ITransactionTracerConfig getRequestTransactionTracerConfig() {
    return requestTransactionTracerConfig;
  }

  /**
   * The class_transformer section: pointcut and group names, each with its own enabled setting.
   */
  public Map<?, ?> getClassTransformerConfig() {
    Map<?, ?> section = getSection("class_transformer");
    // A missing section gives an empty map, so callers need no null check.
    return section == null ? Collections.emptyMap() : section;
  }
}
