/*
 * Checks that woven instrumentation modules take effect. Two anorm lines must parse through a
 * traced ResultSetParsing call, and Undertow and Jetty 8 must time requests and send the app data
 * header. Both helpers start a host, exercise it, then search agent.log in the run directory for
 * the FINE line naming what was traced or woven.
 */
package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.Test;

public class WeaveModuleTest {

    private static String log(AgentRun run) throws Exception {
        return new String(Files.readAllBytes(new File(run.dir, "agent.log").toPath()));
    }

    private static void parse(String host, String servlet) throws Exception {
        // The host name also serves as the extra source set after jetty, and the last argument
        // maps /anorm to the given servlet.
        try (AgentRun run = new AgentRun(host).start(host, "jetty," + host, "JettyMain", true, "/anorm=" + servlet)) {
            assertEquals("ann,bob", new String(run.get("/anorm").getInputStream().readAllBytes()));
            run.waitForCount("ANorm/ResultSetParsing", 1);
            assertTrue(log(run).contains("FINE Tracing 'object Sql.as[T](ResultSetParser[T], ResultSet)'"));
        }
    }

    @Test
    public void anorm23ParsesInsideItsTracer() throws Exception {
        parse("anorm23", "AnormServlet");
    }

    @Test
    public void theAnormStandInParsesInsideItsTracer() throws Exception {
        parse("anorm20", "Anorm20Servlet");
    }

    private static void sendAppData(String host, String sources, String main, String woven) throws Exception {
        try (AgentRun run = new AgentRun(host, WebTransactionTest.CROSS_APPLICATION_TRACER).start(host, sources, main, true)) {
            // A response written after the request's transaction ended (the 404 of an unmapped path
            // on Jetty 8) leaves nothing behind that times the requests after a pause.
            assertEquals(404, run.get("/missing").getResponseCode());
            // The pause comes before the timed requests, so any timing left running from the 404
            // would swell their totals.
            Thread.sleep(3000);
            for (int i = 0; i < 20; i++) {
                run.get("/hello").getInputStream().readAllBytes();
            }
            run.waitForCount("WebTransaction", 20);
            // The total over 20 fast requests must stay under 3, less than the 3000 ms pause, so a
            // request timed from before the sleep would push it over.
            assertTrue(run.sum(null, "WebTransaction", "total") < 3);
            HttpURLConnection response = run.get("/hello?size=100000", "X-Renrelor-ID", WebTransactionTest.renrelorId("123#4"));
            // Exactly one app data header is allowed; a second copy, written by both the woven
            // method and the point cut, would make the list size 2.
            assertEquals(1, response.getHeaderFields().get("X-Renrelor-App-Data").size());
            assertTrue(WebTransactionTest.appData(response).startsWith("[\"1#7\","));
            run.waitForCount("WebTransaction", 21);
            // The log must name the woven method passed in, confirming the weave module and not
            // another path produced the header.
            assertTrue(log(run).contains("FINE Wove " + woven));
        }
    }

    @Test
    public void undertowsStartResponseSendsTheAppData() throws Exception {
        sendAppData("undertow", "undertow", "UndertowMain", "io/undertow/server/HttpServerExchange.startResponse");
    }

    @Test
    public void jetty8sCommitResponseSendsTheAppDataOnceBesideItsPointCut() throws Exception {
        sendAppData("jetty8", "jetty", "JettyMain", "org/eclipse/jetty/server/AbstractHttpConnection.commitResponse");
    }
}
