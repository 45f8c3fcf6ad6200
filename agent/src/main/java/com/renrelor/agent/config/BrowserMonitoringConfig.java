package com.renrelor.agent.config;

import java.util.Map;

/**
 * Configuration class to access the browser_monitoring section of the renrelor config.
 */
public class BrowserMonitoringConfig extends Config {
  public static final String AUTO_INSTRUMENT = "auto_instrument";

  /**
   * Runs after the super constructor has stored the props; defaults to true when auto_instrument
   * is not set.
   */
  private final boolean auto_instrument = getProperty(AUTO_INSTRUMENT, Boolean.TRUE);

  protected BrowserMonitoringConfig(Map<?, ?> props) {
    super(props, "renrelor.config.browser_monitoring");
  }

  /**
   * Whether to auto-instrument real user monitoring when compatible.
   *
   * @return The auto-instrumentation setting.
   */
  public boolean isRealUserMonitoringAutoInstrumentationEnabled() {
    return auto_instrument;
  }
}
