/*
 * Builds the error collector's ignore lists from the error_collector config section. The
 * constructor parses ignore_status_codes and ignore_errors once into unmodifiable sets, which the
 * getters hand out directly. The enabled flag, by contrast, is read from the properties on each
 * call.
 */
package com.renrelor.agent.config;

import com.renrelor.agent.Agent;
import com.renrelor.agent.util.Strings;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ErrorCollectorConfig extends Config {
  private final Set<String> ignoreErrors;
  private final Set<Integer> ignoreStatusCodes;

  protected ErrorCollectorConfig(AgentConfig agentConfig, Map props) {
    super(props, "renrelor.config.error_collector");
    ignoreStatusCodes = Collections.unmodifiableSet(initializeIgnoreStatusCodes());
    ignoreErrors = Collections.unmodifiableSet(initializeIgnoreExceptions());
  }

  @SuppressWarnings("unchecked")
  private Set<Integer> initializeIgnoreStatusCodes() {
    // Accepts a comma-separated string, a collection or a single Integer; any other value,
    // including null, falls back to ignoring 404 alone.
    Object ignoreStatusObj = getProperty("ignore_status_codes");
    if (ignoreStatusObj instanceof String) {
      String ignoreStatusValue = ignoreStatusObj.toString();
      // Spaces are stripped before splitting, so "404, 500" yields "404" and "500".
      ignoreStatusValue = ignoreStatusValue.replaceAll(" ", "");
      return getIgnoredStatusCodes(Arrays.asList(ignoreStatusValue.split(",")));
    } else if (ignoreStatusObj instanceof Collection) {
      return getIgnoredStatusCodes((Collection) ignoreStatusObj);
    } else if (ignoreStatusObj instanceof Integer) {
      return new HashSet(Arrays.asList((Integer) ignoreStatusObj));
    }
    return new HashSet(Arrays.asList(404));
  }

  @SuppressWarnings("unchecked")
  private Set<Integer> getIgnoredStatusCodes(Collection errorCodes) {
    Set<Integer> set = new HashSet<Integer>();
    for (Object error : errorCodes) {
      try {
        int errorCode;
        // Numbers are truncated with intValue, so 404.0 becomes 404. Other entries are parsed from
        // their string form; one that fails, such as "abc", is logged and skipped while the
        // remaining codes are still added.
        if (error instanceof Number) {
          errorCode = ((Number) error).intValue();
        } else {
          errorCode = Integer.parseInt(error.toString());
        }
        set.add(errorCode);
        Agent.LOG.finest(MessageFormat.format("Error collector will ignore status code {0}", errorCode));
      } catch (NumberFormatException e) {
        Agent.LOG
            .severe(MessageFormat.format("Unable to parse status code {0} from ignore_status_codes parameter. All error codes must be numbers. Please check the property ignore_status_codes in the config.", error));
      }
    }
    return set;
  }

  @SuppressWarnings("unchecked")
  private Set<String> initializeIgnoreExceptions() {
    Object ignoreErrorsValue = getProperty("ignore_errors");
    if (ignoreErrorsValue instanceof String) {
      // The string is split on commas and the parts are passed through Strings.trim before being
      // collected.
      return new HashSet<String>(Strings.trim(Arrays.asList(ignoreErrorsValue.toString().split(","))));
    } else if (ignoreErrorsValue instanceof Collection) {
      return new HashSet<String>((Collection<String>) ignoreErrorsValue);
    }
    // With no string or collection configured, the result is an empty set rather than null.
    return Collections.emptySet();

  }

  public Set<String> getIgnoreErrors() {
    return ignoreErrors;
  }

  public Set<Integer> getIgnoreStatusCodes() {
    return ignoreStatusCodes;
  }

  public boolean isEnabled() {
    // Not cached, unlike the ignore sets, and passes false as the default value.
    return getProperty("enabled", false);
  }
}
