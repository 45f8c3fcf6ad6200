/*
 * Reads the cross_application_tracer section through Config, so each setting can come from a
 * renrelor.config.cross_application_tracer.<key> system property or environment variable before
 * the config file.
 */
package com.renrelor.agent.config;

import com.renrelor.agent.util.Obfuscator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * The cross_application_tracer section.
 */
public class CrossProcessConfig extends Config implements ICrossProcessConfig {

  protected CrossProcessConfig(Map<?, ?> props) {
    super(props, "renrelor.config.cross_application_tracer");
  }

  /**
   * trusted_account_ids is a comma-separated string or a list.
   */
  public boolean isTrustedAccountId(String accountId) {
    Object ids = getProperty("trusted_account_ids");
    // A list is compared entry by entry through String.valueOf, so numeric ids from the file match
    // their text; a string such as "12, 34" loses its spaces and splits on commas into "12" and
    // "34".
    Collection<?> trusted = ids instanceof Collection ? (Collection<?>) ids
        : Arrays.asList(String.valueOf(ids).replaceAll(" ", "").split(","));
    for (Object id : trusted) {
      if (String.valueOf(id).equals(accountId)) {
        return true;
      }
    }
    return false;
  }

  public String getCrossProcessId() {
    // String.valueOf turns a non-text value from the config file, such as a number, into its text.
    return String.valueOf(getProperty("cross_process_id", ""));
  }

  public String getEncodedCrossProcessId() {
    return Obfuscator.obfuscate(getCrossProcessId(), getEncodingKey());
  }

  public String getEncodingKey() {
    return String.valueOf(getProperty("encoding_key", ""));
  }

  public boolean isCrossApplicationTracing() {
    // Text "true" or "false" from a system property or environment variable is parsed into a
    // Boolean; an unset value gives false.
    return getProperty("enabled", false);
  }
}
