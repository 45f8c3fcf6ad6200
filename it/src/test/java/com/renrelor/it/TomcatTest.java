/*
 * Starts embedded Tomcat 9 or 6 in its own JVM through a helper that sends /hello and two /error
 * requests and waits for both error lines. The Tomcat 9 test then adds an async request. The
 * helper returns the open run, and each test closes it through try-with-resources.
 */
package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TomcatTest {

    /**
     * The embedded Tomcat in its own JVM: /hello, then sendError with a stored exception and with a
     * status alone.
     */
    private static AgentRun run(String host, String sources, String main) throws Exception {
        AgentRun run = new AgentRun(host, "harvest_interval: 3", "enable_auto_transaction_naming: false",
                "error_collector: {enabled: true}").start(host, sources, main, true);
        run.get("/hello");
        run.get("/error");
        run.get("/error?status=503");
        // A single condition waits for both error lines, so they may arrive in either order or in
        // separate reports.
        run.waitFor("the errors", () -> run.received(line -> line.equals("  error WebTransaction/Uri/error 503: busy status=503"))
                && run.received(line -> line.equals("  error WebTransaction/Uri/error java.lang.IllegalStateException: stored status=500")));
        // Only /hello is counted exactly here, since the two /error requests share the
        // WebTransaction/Uri/error name.
        assertEquals(1, run.count("WebTransaction/Uri/hello"));
        return run;
    }

    @Test
    public void tomcat9DispatchesWithTheResponseStatusAndTheStoredExceptionAndCountsStartAsyncOnce() throws Exception {
        try (AgentRun run = run("tomcat9", "tomcat9,async", "Tomcat9Main")) {
            // Tomcat's startAsync() calls startAsync(request, response): one call, one tracer.
            run.get("/later");
            run.waitForCount("WebTransaction/Uri/later", 1);
            assertEquals(1, run.count("Java/org.apache.catalina.connector.Request/startAsync"));
        }
    }

    @Test
    public void tomcat6ReportsItsConnectorsPort() throws Exception {
        try (AgentRun run = run("tomcat6", "tomcat6", "Tomcat6Main")) {
            assertTrue(run.received(line -> line.startsWith("connect ") && line.contains(" port=" + run.port + " ")));
        }
    }
}
