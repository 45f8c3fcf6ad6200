package com.renrelor.agent.config;

import java.util.Collections;
import java.util.Map;

/**
 * One section of the renrelor config. A value is looked up as the system property
 * {@code <prefix>.<key>}, then as the environment variable that stands in for that name, then in
 * the section's map from the config file.
 */
public class Config {

  /**
   * The provider is shared by every section and asked on each lookup, so a property set later is
   * seen on the next call.
   */
  private static final SystemPropertyProvider SYSTEM_PROPERTY_PROVIDER = new DefaultSystemPropertyProvider();

  private final Map<?, ?> props;
  private final String systemPropertyPrefix;

  public Config(Map<?, ?> props, String systemPropertyPrefix) {
    // A null map acts as an empty section, so lookups in the file's map never meet a null map.
    this.props = props == null ? Collections.emptyMap() : props;
    this.systemPropertyPrefix = systemPropertyPrefix;
  }

  public Object getProperty(String key) {
    String name = systemPropertyPrefix + "." + key;
    String value = SYSTEM_PROPERTY_PROVIDER.getSystemProperty(name);
    if (value == null) {
      // The environment is asked under the same dotted name; how that name maps to a variable is
      // up to the provider.
      value = SYSTEM_PROPERTY_PROVIDER.getEnvironmentVariable(name);
    }
    // A system property or environment value wins over the file; the file's map is keyed by the
    // bare key, without the prefix.
    return value != null ? value : props.get(key);
  }

  /**
   * The value, or defaultValue when it is not set; a value given as text is read as the type of
   * defaultValue.
   */
  @SuppressWarnings("unchecked")
  public <T> T getProperty(String key, T defaultValue) {
    Object value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof String && defaultValue instanceof Boolean) {
      // Boolean.valueOf gives false for any text but "true" in any case, so "yes" reads as false.
      return (T) Boolean.valueOf(((String) value).trim());
    }
    if (value instanceof String && defaultValue instanceof Integer) {
      // Text that is not a number, such as "10ms", throws NumberFormatException rather than
      // falling back to defaultValue.
      return (T) Integer.valueOf(((String) value).trim());
    }
    // Other types, and file values that are not text, come back as they are; the unchecked cast
    // fails only where the caller uses the value.
    return (T) value;
  }

  /**
   * A nested section of this one, or null when it is not a map.
   */
  protected Map<?, ?> getSection(String key) {
    Object section = props.get(key);
    return section instanceof Map ? (Map<?, ?>) section : null;
  }
}
