package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JettyTest {

    /**
     * The line in its own JVM: /hello twice, /boom, then path; checks the requests and the error
     * reached the stand-in, with the port, the version and (where the line samples) the sampler.
     */
    private static AgentRun run(String host, String sources, String main, String path, String version, String... args) throws Exception {
        // Errors are collected except RetryRequest ones. The trailing args are handed to start
        // unchanged, as with the path=servlet mappings the continuation tests pass.
        AgentRun run = new AgentRun(host, "harvest_interval: 3", "enable_auto_transaction_naming: false",
                "error_collector: {enabled: true, ignore_errors: org.mortbay.jetty.RetryRequest}").start(host, sources, main, true, args);
        run.get("/hello");
        run.get("/hello");
        run.get("/boom");
        if (path != null) {
            assertEquals(200, run.get(path).getResponseCode());
        }
        // Three requests are always sent, plus path when it is given, so with a path 4
        // WebTransaction counts are awaited. The two /hello calls give the count of 2 checked
        // next.
        run.waitForCount("WebTransaction", path == null ? 3 : 4);
        assertEquals(2, run.count("WebTransaction/Uri/hello"));
        // The expected text has the shape Collector.handle prints for each error: transaction,
        // class, message and status.
        run.waitFor("the error", () -> run.received(
                line -> line.equals("  error WebTransaction/Uri/boom java.lang.IllegalStateException: boom status=500")));
        // For jetty5 the version is null, so the expected text contains dispatcher_version=null.
        // That matches what the collector prints when the connect body has no such value, since
        // concatenating null yields "null".
        assertTrue(run.received(line -> line.startsWith("connect ")
                && line.contains(" port=" + run.port + " dispatcher=Jetty dispatcher_version=" + version + " ")));
        // Only lines given a version wait for the thread pool sampler, so jetty5 skips this wait.
        if (version != null) {
            run.waitFor("the sampler", () -> run.count("RequestThreads/QueuedThreadPool/busy") > 0);
        }
        return run;
    }

    @Test
    public void jetty9() throws Exception {
        run("jetty9", "jetty", "JettyMain", null, "9.0.3.v20130506").close();
    }

    @Test
    public void jetty8CompletesASuspendedContinuation() throws Exception {
        try (AgentRun run = run("jetty8", "jetty,continuation", "JettyMain", "/continuation", "8.1.22.v20160922", "/continuation=ContinuationServlet")) {
            assertEquals(1, run.count("WebTransaction/Uri/continuation"));
            assertEquals(1, run.count("Continuation.suspend"));
        }
    }

    @Test
    public void jetty7ResumesASuspendedContinuationOnItsRedispatch() throws Exception {
        try (AgentRun run = run("jetty7", "jetty,continuation", "JettyMain", "/continuation?resume=1", "7.6.21.v20160908", "/continuation=ContinuationServlet")) {
            assertEquals(1, run.count("WebTransaction/Uri/continuation"));
            assertEquals(5, run.count("RequestDispatcher"));
        }
    }

    @Test
    public void jetty6ResumesASuspendedContinuationAndReportsTheErrorPagesException() throws Exception {
        try (AgentRun run = run("jetty6", "jetty6", "Jetty6Main", "/continuation", "6.1.26")) {
            assertEquals(1, run.count("WebTransaction/Uri/continuation"));
            assertEquals(2, run.count("Continuation.suspend"));
        }
    }

    @Test
    public void jetty5() throws Exception {
        run("jetty5", "jetty5", "Jetty5Main", null, null).close();
    }
}
