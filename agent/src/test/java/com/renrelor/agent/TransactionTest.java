/*
 * Tests transaction naming, error counting and cross-application headers against a config that
 * ServiceFactory is given once for the class. The request helper builds anonymous HttpRequest and
 * HttpResponse objects for the URI /x. It then starts a BasicRequestDispatcherTracer as the root
 * of the thread's transaction, calls beforeSendResponseHeaders twice, and finishes the root either
 * normally or with the given throwable. The response collects headers in a map, and the tests read
 * error counts from the stats engine or read the app-data header from that map.
 */
package com.renrelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrelor.agent.config.AgentConfig;
import com.renrelor.agent.config.ConfigService;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.servlet.AsyncContextNr;
import com.renrelor.agent.tracers.servlet.BasicRequestDispatcherTracer;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpResponse;
import com.renrelor.agent.transaction.HigherPriorityTransactionNamingPolicy;
import com.renrelor.agent.transaction.TransactionNamePriority;
import com.renrelor.agent.transaction.TransactionNamingPolicy;
import com.renrelor.agent.util.Obfuscator;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionTest {

    /**
     * Pairs alternate key, value; an odd count throws ArrayIndexOutOfBoundsException when it
     * reaches the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @BeforeClass
    public static void config() {
        // Turns the error collector on with IllegalArgumentException ignored, and turns
        // cross-application tracing on with the encoding key "key", process id "1#2" and trusted
        // accounts 33 and 34, given as one comma-separated string.
        ServiceFactory.addService(new ConfigService(new AgentConfig(map("error_collector",
                map("enabled", true, "ignore_errors", "java.lang.IllegalArgumentException"), "cross_application_tracer",
                map("enabled", true, "encoding_key", "key", "cross_process_id", "1#2", "trusted_account_ids", "33, 34")))));
    }

    /**
     * A request to /x served the way a container's dispatcher serves it; returns the response headers.
     */
    private static Map<String, String> request(final int status, Throwable thrown, final String renrelorId) {
        final Map<String, String> headers = new HashMap<String, String>();
        HttpRequest request = new HttpRequest() {
            public String getRequestURI() {
                return "/x";
            }

            public String getHeader(String name) {
                // Only X-Renrelor-ID answers, with the encoded caller id the test passes, or null
                // when it passes none.
                return "X-Renrelor-ID".equals(name) ? renrelorId : null;
            }

            public String getCookieValue(String name) {
                return null;
            }

            public AsyncContextNr getAsyncContextNr() {
                return null;
            }
        };
        HttpResponse response = new HttpResponse() {
            public int _nr_getResponseStatus() {
                return status;
            }

            public String _nr_getResponseStatusMessage() {
                return null;
            }

            public String _nr_getContentType() {
                return null;
            }

            public void _nr_setHeader(String name, String value) {
                // A second set of the same header stores "twice" instead of the value, so a test
                // can tell a header that was written more than once.
                headers.put(name, headers.containsKey(name) ? "twice" : value);
            }
        };
        Transaction tx = Transaction.getTransaction();
        Tracer root = new BasicRequestDispatcherTracer(tx, new ClassMethodSignature("a/Server", "handle", "()V"), null, request,
                response);
        tx.tracerStarted(root);
        // Both calls are made on purpose: if the app-data header were written on each call, its
        // value would become "twice" and the decoding check in the trust test would fail.
        tx.beforeSendResponseHeaders();
        tx.beforeSendResponseHeaders();
        if (thrown == null) {
            root.finish(177, null);
        } else {
            root.finish(thrown);
        }
        return headers;
    }

    private static int errors() {
        // The count accumulates across requests, so tests compare it before and after rather than
        // checking a fixed value.
        String appName = ServiceFactory.getConfigService().getAgentConfig().getApplicationName();
        return ServiceFactory.getRPMService(appName).getStatsEngine().getStats("Errors/all").getCallCount();
    }

    @Test
    public void aNameIsSetOnlyByAHigherPriorityThanTheCurrentOne() {
        Transaction tx = Transaction.getTransaction();
        TransactionNamingPolicy policy = HigherPriorityTransactionNamingPolicy.getInstance();
        // Priorities rise in enum order, REQUEST_URI < SERVLET_NAME < SERVLET_INIT_PARAM. The URI
        // name is accepted, and the init-param name outranks it. SERVLET_NAME is lower and is
        // refused, and an equal SERVLET_INIT_PARAM is refused too, because compareTo must be
        // strictly above zero. The name therefore stays "Checkout".
        assertTrue(policy.setTransactionName(tx, "/x", "Uri", TransactionNamePriority.REQUEST_URI));
        assertTrue(policy.setTransactionName(tx, "Checkout", "Servlet", TransactionNamePriority.SERVLET_INIT_PARAM));
        assertFalse(policy.setTransactionName(tx, "HelloServlet", "Servlet", TransactionNamePriority.SERVLET_NAME));
        assertFalse(policy.setTransactionName(tx, "Other", "Servlet", TransactionNamePriority.SERVLET_INIT_PARAM));
        assertEquals("Checkout", tx.getTransactionName());
        Transaction.removeIfIdle();
    }

    @Test
    public void anErrorIsReportedUnlessItsStatusOrClassIsIgnored() {
        int errors = errors();
        // A 500 status and a thrown IllegalStateException each count once, giving +2.
        request(500, null, null);
        request(200, new IllegalStateException(), null);
        assertEquals(errors + 2, errors());
        // 404 is ignored by default (see ConfigTest), IllegalArgumentException is in
        // ignore_errors, and 302 is not counted, so the total stays at +2.
        request(404, null, null);
        request(500, new IllegalArgumentException(), null);
        request(302, null, null);
        assertEquals(errors + 2, errors());
    }

    @Test
    public void aTrustedAccountGetsTheAppDataOnce() {
        // The encoding round-trips with the configured key before it is used in a header.
        assertEquals("33#9", Obfuscator.deobfuscate(Obfuscator.obfuscate("33#9", "key"), "key"));
        // Account 33 is trusted, so the response gets app data. Decoded, it is a JSON array that
        // starts with this process's id and the name WebTransaction/Uri/x, built from the URI /x.
        String appData = request(200, null, Obfuscator.obfuscate("33#9", "key")).get("X-Renrelor-App-Data");
        assertTrue(appData, Obfuscator.deobfuscate(appData, "key").startsWith("[\"1#2\",\"WebTransaction/Uri/x\","));
        // Account 99 is not among 33 and 34, and no caller id means no header either.
        assertNull(request(200, null, Obfuscator.obfuscate("99#9", "key")).get("X-Renrelor-App-Data"));
        assertNull(request(200, null, null).get("X-Renrelor-App-Data"));
    }
}
