package com.renrelor.agent.config;

import java.util.Map;

/**
 * Where configuration values set outside the config file come from.
 */
public interface SystemPropertyProvider {

  /**
   * Config passes the same dotted name it uses for system properties.
   */
  String getEnvironmentVariable(String prop);

  String getSystemProperty(String prop);

  /**
   * The system properties whose names begin with "renrelor.".
   */
  Map<String, String> getRenrelorSystemProperties();
}
