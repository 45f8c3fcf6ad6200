/*
 * Runs Servlet3Main on the jetty9 host with automatic app naming and error collection on, and
 * requests five paths across two contexts. It checks that each servlet's transaction is counted
 * once under its application's name, that the async timeout is reported as an error, and that the
 * second application connects on its own.
 */
package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServletTest {

    @Test
    public void servletsNameTransactionsAndApplicationsAndAsyncRequestsEndWhenTheyComplete() throws Exception {
        try (AgentRun run = new AgentRun("servlet", "enable_auto_app_naming: true", "error_collector: {enabled: true}")
                .start("jetty9", "servlet3,async", "Servlet3Main", true)) {
            // /first/timeout is checked only through its error line. /first/hello and
            // /second/hello both map to HelloServlet and are told apart only by the application
            // name passed to count.
            for (String path : new String[] { "/first/checkout", "/first/hello", "/first/later", "/first/timeout", "/second/hello" }) {
                run.get(path);
            }
            run.waitFor("the timeout's error", () -> run.received(
                    line -> line.equals("  error WebTransaction/Servlet/Timeout 500: Async timeout event status=500")));
            run.waitForCount("WebTransaction/Servlet/Later", 1);
            // The second application's report is awaited before the exact counts, so those checks
            // do not run before it has arrived.
            run.waitFor("the second application", () -> run.count("second", "WebTransaction/Servlet/HelloServlet") > 0);
            assertEquals(1, run.count("First", "WebTransaction/Servlet/Checkout"));
            assertEquals(1, run.count("First", "WebTransaction/Servlet/HelloServlet"));
            assertEquals(1, run.count("First", "WebTransaction/Servlet/Later"));
            assertEquals(1, run.count("second", "WebTransaction/Servlet/HelloServlet"));
            assertTrue(run.received(line -> line.startsWith("connect app=second ")));
        }
    }
}
