/*
 * Starts the agent on an application that only sleeps, waits for a metric report under app name
 * start, then checks the first collector line and the log file.
 */
package com.renrelor.it;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AgentStartTest {

    @Test
    public void theAgentConnectsWithTheConfiguredAppNameThenSendsMetrics() throws Exception {
        try (AgentRun run = new AgentRun("start").start("none", null, PlainMain.class.getName(), false)) {
            run.waitFor("metric_data", () -> run.received(line -> line.startsWith("metric_data app=start ")));
            // Index 0 is the first line printed, so the connect must come before any metric or
            // error report.
            assertTrue(run.collector.getLines().get(0).startsWith("connect app=start "));
            assertTrue(new File(run.dir, "agent.log").isFile());
        }
    }
}
