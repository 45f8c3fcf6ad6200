/*
 * Checks that Grizzly's request and response classes, transformed with
 * TomcatDispatcherPointCut.GrizzlyResponse among the agent classes, can be read through the
 * agent's TomcatServletRequest and HttpResponse. A custom loader defines the com.sun.grizzly.tcp
 * classes itself after running them through the transformer, and leaves every other class to its
 * parent. The test fills a request's URI, cookie header and parameter, then reads them back
 * through TomcatServletRequest and DelegatingTomcatServletRequest. It also sets a response's
 * status and message and reads them through HttpResponse.
 */
package com.renrelor.agent.instrumentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renrelor.agent.instrumentation.pointcuts.container.tomcat.DelegatingTomcatServletRequest;
import com.renrelor.agent.instrumentation.pointcuts.container.tomcat.TomcatDispatcherPointCut;
import com.renrelor.agent.instrumentation.pointcuts.container.tomcat.TomcatServletRequest;
import com.renrelor.agent.tracers.servlet.HttpResponse;
import com.sun.grizzly.util.buf.MessageBytes;
import com.sun.grizzly.util.http.MimeHeaders;
import com.sun.grizzly.util.http.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class GrizzlyAdapterTest {

    /**
     * Defines Grizzly's com.sun.grizzly.tcp classes itself, as the transformer rewrites them.
     */
    private static ClassLoader transformingLoader(final ClassTransformer transformer) {
        return new ClassLoader(GrizzlyAdapterTest.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> loaded = findLoadedClass(name);
                // Classes already defined are returned as they are. Classes outside
                // com.sun.grizzly.tcp go to the parent, so agent and test types stay shared and
                // the casts to TomcatServletRequest and HttpResponse resolve to the same
                // interfaces.
                if (loaded != null || !name.startsWith("com.sun.grizzly.tcp.")) {
                    return loaded != null ? loaded : super.loadClass(name, resolve);
                }
                try {
                    // Bytes come from the parent's resources rather than from loadClass, so the
                    // parent never defines these classes itself.
                    InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) != -1;) {
                        out.write(b);
                    }
                    byte[] bytes = out.toByteArray();
                    // transform returns null for an unchanged class, and the original bytes are
                    // then defined instead.
                    byte[] transformed = transformer.transform(this, name.replace('.', '/'), null, null, bytes);
                    bytes = transformed == null ? bytes : transformed;
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    // Read failures surface as ClassNotFoundException, keeping the cause.
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
    }

    @Test
    public void theRealRequestAnswersThroughTheGeneratedMethodsAndTheResponseThroughItsMapper() throws Exception {
        ClassLoader loader = transformingLoader(new ClassTransformer(Arrays.<Class<?>>asList(TomcatDispatcherPointCut.GrizzlyResponse.class)));
        Class<?> requestClass = loader.loadClass("com.sun.grizzly.tcp.Request");
        Object request = requestClass.getConstructor().newInstance();
        ((MessageBytes) requestClass.getMethod("requestURI").invoke(request)).setString("/grizzly");
        ((MimeHeaders) requestClass.getMethod("getMimeHeaders").invoke(request)).addValue("Cookie").setString("a=1; b=2");
        ((Parameters) requestClass.getMethod("getParameters").invoke(request)).addParameterValues("p", new String[] { "x" });

        // This cast works only because the loader defined Request with the agent's interface
        // added.
        TomcatServletRequest tomcatRequest = (TomcatServletRequest) request;
        assertEquals("/grizzly", tomcatRequest.getRequestURI());
        assertArrayEquals(new String[] { "x" }, tomcatRequest.getParameterValues("p"));
        // The header "a=1; b=2" gives two cookies; index 1 is named b.
        assertEquals(2, tomcatRequest._nr_getCookieCount());
        assertEquals("b", tomcatRequest._nr_getCookieName(1));
        // Looking up cookie b through the delegating request gives "2".
        assertEquals("2", DelegatingTomcatServletRequest.create(tomcatRequest).getCookieValue("b"));

        Class<?> responseClass = loader.loadClass("com.sun.grizzly.tcp.Response");
        Object response = responseClass.getConstructor().newInstance();
        responseClass.getMethod("setStatus", int.class).invoke(response, 503);
        responseClass.getMethod("setMessage", String.class).invoke(response, "busy");
        // The status and message set through Grizzly's own setters, 503 and "busy", come back
        // through the agent's response methods.
        assertEquals(503, ((HttpResponse) response)._nr_getResponseStatus());
        assertEquals("busy", ((HttpResponse) response)._nr_getResponseStatusMessage());
    }
}
