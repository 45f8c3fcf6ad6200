/*
 * Covers three hosts: Resin 4 with cross-application tracing, the Resin watchdog main run with the
 * agent jar under its own name and under a copy named other.jar, and Jetty with Scala futures.
 * Each test opens its own AgentRun in try-with-resources. Results are read either from files in
 * the run directory or from the lines the collector received.
 */
package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ResinScalaTest {

    @Test
    public void resinReportsItsRequestsAndWritesTheAppDataHeader() throws Exception {
        try (AgentRun run = new AgentRun("resin4", WebTransactionTest.CROSS_APPLICATION_TRACER).start("resin4", "resin4", "ResinMain", true)) {
            // The caller id is built for account 123, which the shared settings list as trusted.
            // The reply should therefore carry app data that starts with this application's cross
            // process id 1#7.
            String appData = WebTransactionTest.appData(run.get("/hello?size=100000", "X-Renrelor-ID", WebTransactionTest.renrelorId("123#4")));
            assertTrue(appData, appData.startsWith("[\"1#7\",\"WebTransaction/"));
            run.waitForCount("HttpDispatcher", 1);
        }
    }

    /**
     * Returns an empty string when the file cannot be read, so a check on a file not yet written
     * reads as false instead of throwing.
     */
    private static String read(AgentRun run, String file) {
        try {
            return new String(Files.readAllBytes(new File(run.dir, file).toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * The watchdog stand-in started with the agent under its own name, and under another.
     */
    @Test
    public void theWatchdogGetsTheJavaagentSwitchOfRenrelorJarOnly() throws Exception {
        try (AgentRun run = new AgentRun("watchdog").start("watchdog", null, "com.caucho.boot.Watchdog", false)) {
            run.waitFor("the watchdog's arguments", () -> read(run, "host.out").contains("watchdog args"));
            // Both lists should hold only the switch naming the agent jar, in the two lines
            // Watchdog.main prints, jvm args first.
            String javaagent = "-javaagent:" + run.agentJar.getAbsolutePath();
            assertTrue(read(run, "host.out").contains("jvm args: [" + javaagent + "]\nwatchdog args: [" + javaagent + "]"));
        }
        try (AgentRun run = new AgentRun("watchdog-other")) {
            // agentJar is replaced before start, so this run uses the copy. REPLACE_EXISTING lets
            // the copy overwrite an other.jar already in the run directory.
            run.agentJar = new File(run.dir, "other.jar");
            Files.copy(new File(System.getProperty("agent.jar")).toPath(), run.agentJar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            run.start("watchdog", null, "com.caucho.boot.Watchdog", false);
            run.waitFor("the watchdog's arguments", () -> read(run, "host.out").contains("watchdog args"));
            // Under the other name neither list receives the switch, and the agent log must
            // explain why with a SEVERE line.
            assertTrue(read(run, "host.out").contains("jvm args: []\nwatchdog args: []"));
            assertTrue(read(run, "agent.log").contains("SEVERE Unable to pick up the renrelor javaagent switch"));
        }
    }

    @Test
    public void aRequestWithAPromiseOrAFlatMapIsReportedOnceItCompletesWithTheFailure() throws Exception {
        try (AgentRun run = new AgentRun("scala211", "enable_auto_transaction_naming: false", "error_collector: {enabled: true}")
                .start("scala211", "jetty,scala211", "JettyMain", true, "/future=FutureServlet")) {
            run.get("/future");
            run.get("/future?fail=1");
            run.get("/future?flatmap=1");
            // Three requests are sent but two errors are awaited, one per failure message, and
            // both are reported with status 200.
            for (String failure : new String[] {"failed future", "failed inner future"}) {
                run.waitFor("the error " + failure, () -> run.received(line -> line.equals(
                        "  error WebTransaction/Uri/future java.lang.IllegalStateException: " + failure + " status=200")));
            }
            // An exact check follows the wait, so a fourth future transaction seen by then fails
            // the test.
            run.waitForCount("WebTransaction/Uri/future", 3);
            assertEquals(3, run.count("WebTransaction/Uri/future"));
        }
    }
}
