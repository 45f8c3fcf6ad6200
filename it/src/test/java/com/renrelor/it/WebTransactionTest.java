/*
 * Holds the cross-application settings and the header encoding that other tests share, and runs
 * Jetty 9 with them to check request counts, the error report and when the app data header is
 * sent. Encoding applies the XOR key and then base64. Decoding reverses both steps, since XOR with
 * the same key twice restores the bytes.
 */
package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Base64;

import org.junit.Test;

public class WebTransactionTest {

    /**
     * Trusts account 123 only and gives this application the id 1#7, which the app data checks
     * expect as the first element.
     */
    static final String CROSS_APPLICATION_TRACER = "cross_application_tracer: {enabled: true, cross_process_id: '1#7', "
            + "encoding_key: secret, trusted_account_ids: '123'}";

    /**
     * Changes the array in place and returns it. Byte i uses key byte i modulo the key length, so
     * the key wraps around for inputs longer than itself.
     */
    private static byte[] xor(byte[] bytes) {
        byte[] key = "secret".getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return bytes;
    }

    /**
     * The X-Renrelor-ID header of a caller with this cross process id, encoded with the key "secret".
     */
    static String renrelorId(String crossProcessId) {
        // getBytes and the new String in appData both use the platform charset, so the round trip
        // holds for ASCII ids such as 123#4.
        return Base64.getEncoder().encodeToString(xor(crossProcessId.getBytes()));
    }

    static String appData(HttpURLConnection response) {
        String header = response.getHeaderField("X-Renrelor-App-Data");
        // A missing header gives null rather than throwing, which the assertNull checks below rely
        // on.
        return header == null ? null : new String(xor(Base64.getDecoder().decode(header)));
    }

    @Test
    public void jetty9RequestsAreReportedWithTheirErrorAndTheAppDataHeader() throws Exception {
        try (AgentRun run = new AgentRun("web", "enable_auto_transaction_naming: false", "error_collector: {enabled: true}",
                CROSS_APPLICATION_TRACER)
                .start("jetty9", "jetty", "JettyMain", true)) {
            for (int i = 0; i < 3; i++) {
                run.get("/hello");
            }
            run.get("/boom");
            run.get("/missing");
            String appData = appData(run.get("/hello?size=100000", "X-Renrelor-ID", renrelorId("123#4")));
            assertTrue(appData, appData.startsWith("[\"1#7\",\"WebTransaction/Uri/hello\","));
            // Account 999 is not in trusted_account_ids and the last request sends no id, so
            // neither reply may carry app data.
            assertNull(appData(run.get("/hello?size=100000", "X-Renrelor-ID", renrelorId("999#4"))));
            assertNull(appData(run.get("/hello?size=100000")));

            // Eight requests were made: three /hello, /boom, /missing and three
            // /hello?size=100000. Six of them count under WebTransaction/Uri/hello, since the
            // query is not part of the name.
            run.waitForCount("HttpDispatcher", 8);
            assertEquals(6, run.count("WebTransaction/Uri/hello"));
            run.waitFor("the error", () -> run.received(
                    line -> line.equals("  error WebTransaction/Uri/boom java.lang.IllegalStateException: boom status=500")));
            // The 404 of /missing must not be reported as an error.
            assertFalse(run.received(line -> line.contains("error WebTransaction/Uri/missing")));
        }
    }
}
