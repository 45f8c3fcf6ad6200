/*
 * Checks how AgentConfig reads the error_collector section from maps shaped like a parsed config
 * file. ignore_status_codes may be a comma string, a list mixing numbers and strings, or one
 * number; non-numbers are dropped, and 404 is the default. ignore_errors may be a string or a
 * list, and the collector is off by default. The test also checks that a system property beats the
 * file value and that an environment variable beats app_name.
 */
package com.renrelor.agent.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ConfigTest {

    private static ErrorCollectorConfig errorCollector(Object... keysAndValues) {
        Map<String, Object> section = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            section.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each call builds a fresh AgentConfig holding only this section, so every other key takes
        // its default.
        return new AgentConfig(Collections.singletonMap("error_collector", section)).getErrorCollectorConfig();
    }

    private static <T> Set<T> set(T... values) {
        return new HashSet<T>(Arrays.asList(values));
    }

    @Test
    public void ignoreStatusCodesTakeEveryFormAndSkipWhatIsNotANumber() {
        assertEquals(set(404, 500), errorCollector("ignore_status_codes", "404, 500").getIgnoreStatusCodes());
        assertEquals(set(401, 403), errorCollector("ignore_status_codes", Arrays.asList(401, "403")).getIgnoreStatusCodes());
        assertEquals(set(503), errorCollector("ignore_status_codes", 503).getIgnoreStatusCodes());
        // "teapot" is not a number and is skipped, leaving only 500.
        assertEquals(set(500), errorCollector("ignore_status_codes", "teapot,500").getIgnoreStatusCodes());
        assertEquals(set(404), errorCollector().getIgnoreStatusCodes());
    }

    @Test
    public void ignoreErrorsTakeAStringOrACollectionAndTheCollectorIsOffByDefault() {
        // Entries are trimmed around the commas, so "a.B , c.D" yields exactly a.B and c.D.
        assertEquals(set("a.B", "c.D"), errorCollector("ignore_errors", "a.B , c.D").getIgnoreErrors());
        assertEquals(set("a.B"), errorCollector("ignore_errors", Arrays.asList("a.B")).getIgnoreErrors());
        assertFalse(errorCollector().isEnabled());
    }

    @Test
    public void aSystemPropertyWinsOverTheFileWhichWinsOverTheDefault() {
        assertTrue(errorCollector("enabled", true).isEnabled());
        // The property name is renrelor.config. followed by the section path. The finally block
        // clears it so it cannot change other tests in the same JVM.
        System.setProperty("renrelor.config.error_collector.enabled", "false");
        try {
            assertFalse(errorCollector("enabled", true).isEnabled());
        } finally {
            System.clearProperty("renrelor.config.error_collector.enabled");
        }
    }

    @Test
    public void renrelorVariablesStandForTheirConfigProperties() {
        // RENRELOR_APP_NAME=EnvApp is set by surefire for this module's tests.
        assertEquals("EnvApp", new DefaultSystemPropertyProvider().getEnvironmentVariable("renrelor.config.app_name"));
        // The environment variable read above overrides the file's FileApp.
        assertEquals("EnvApp", new AgentConfig(Collections.singletonMap("app_name", "FileApp")).getApplicationName());
    }
}
