/*
 * Supplies configuration values from environment variables and JVM system properties. At
 * construction it snapshots three prefixed environment variables under their matching config
 * property names, and copies every system property whose key starts with the agent root prefix.
 * Environment lookups check that snapshot before the live environment, while single
 * system-property lookups read live values each time.
 */
package com.renrelor.agent.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves properties from System.getEnv or System.getProperties.
 * 
 */
public class DefaultSystemPropertyProvider implements SystemPropertyProvider {
  /**
   * Environment variables with this prefix stand in for the matching renrelor.config property names
   * below.
   */
  private static final String HEROKU_PREFIX = "RENRELOR_";
  private static final String HEROKU_LICENSE_KEY = HEROKU_PREFIX + "LICENSE_KEY";
  private static final String HEROKU_APP_NAME = HEROKU_PREFIX + "APP_NAME";
  private static final String HEROKU_LOG = HEROKU_PREFIX + "LOG";
  
  private static final String LICENSE_KEY = "renrelor.config.license_key";
  private static final String APP_NAME = "renrelor.config.app_name";
  private static final String LOG_FILE_NAME = "renrelor.config.log_file_name";
  
  private static final String RENRELOR_SYSTEM_PROPERTY_ROOT = "renrelor.";

  /**
   * Field initializers run in declaration order at construction, so both maps are fixed snapshots;
   * variables or properties changed later are not reflected in them.
   */
  private final Map<String, String> herokuEnvVars = initHerokuEnvVariables();
  private final Map<String, String> renrelorSystemProps = initRenrelorSystemProperties();

  private Map<String, String> initHerokuEnvVariables() {
    // A value is null when its variable is unset; HashMap accepts null values, and
    // getEnvironmentVariable treats a null as absent and falls through.
    Map<String, String> herokuEnvVars = new HashMap<String, String>(3);
    herokuEnvVars.put(LICENSE_KEY, System.getenv().get(HEROKU_LICENSE_KEY));
    herokuEnvVars.put(APP_NAME, System.getenv().get(HEROKU_APP_NAME));
    herokuEnvVars.put(LOG_FILE_NAME, System.getenv().get(HEROKU_LOG));
    return herokuEnvVars;
  }

  private Map<String, String> initRenrelorSystemProperties() {
    Set<Map.Entry<Object, Object>> entries = System.getProperties().entrySet();
    Map<String, String> nrProps = new HashMap<String, String>();
    for (Map.Entry<Object, Object> entry : entries) {
      // Keys and values go through toString, so entries that are not Strings are still captured.
      String key = entry.getKey().toString();
      String val = entry.getValue().toString();
      if (key.startsWith(RENRELOR_SYSTEM_PROPERTY_ROOT)) {
        nrProps.put(key, val);
      }
    }
    return nrProps;
  }
  
  @Override
  public String getEnvironmentVariable(String prop) {
    // Example: for "renrelor.config.app_name" this returns RENRELOR_APP_NAME if that was set at
    // startup, otherwise an environment variable literally named renrelor.config.app_name.
    String val = herokuEnvVars.get(prop);
    return val != null ? val : System.getenv().get(prop);
  }

  @Override
  public String getSystemProperty(String prop) {
    return System.getProperties().getProperty(prop);
  }

  @Override
  public Map<String, String> getRenrelorSystemProperties() {
    // Returns the field itself rather than a copy, so every caller shares the startup snapshot.
    return renrelorSystemProps;
  }
}
