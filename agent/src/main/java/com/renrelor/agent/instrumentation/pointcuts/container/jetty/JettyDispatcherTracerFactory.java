/*
 * Creates the dispatcher tracer for an incoming Jetty request, but only when the transaction has
 * no root tracer yet. The first argument is a connection, which is unwrapped into a request and a
 * response. The mapped connection interfaces are tried first, and otherwise reflective getRequest
 * and getResponse calls are used. Before the tracer is built, any transaction saved on the
 * request's async context is resumed through the inherited helpers.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.servlet.AsyncContextNr;
import com.renrelor.agent.tracers.servlet.AsyncDispatcherTracerFactory;
import com.renrelor.agent.tracers.servlet.BasicRequestDispatcherTracer;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpResponse;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;

public class JettyDispatcherTracerFactory extends AsyncDispatcherTracerFactory {

    @Override
    public Tracer getTracer(Transaction tx, ClassMethodSignature sig, Object server, Object[] args) {
        Tracer rootTracer = tx.getRootTracer();
        // An existing root tracer means this call is nested inside a transaction that is already
        // being traced. Null is returned so that no second dispatcher tracer starts.
        if (rootTracer != null) {
            return null;
        }

        // only run if we're in a new transaction

        Object connection = args[0];

        // resume any transaction saved on the request's async context
        HttpRequest request = getRequest(connection);
        AsyncContextNr asyncContext = getAsyncContext(request);
        resumeSavedTransaction(asyncContext);

        // now create the tracer
        HttpResponse response = getResponse(connection);
        return new BasicRequestDispatcherTracer(tx, sig, server, request, response);
    }

    private HttpResponse getResponse(Object connection) {
        Object response = null;
        if (connection instanceof IHttpConnection) {
            response = ((IHttpConnection) connection)._nr_getResponse();
        } else {
            try {
                // Connections that match neither mapped interface are read through a public
                // no-argument getResponse. Any failure, including a missing method, leaves
                // response null, which JettyResponse still wraps using its reflective fallback.
                response = connection.getClass().getMethod("getResponse").invoke(connection);
            } catch (Exception e) {
                // Ignore
            }
        }
        return JettyResponse.getJettyResponse(response);
    }

    private HttpRequest getRequest(Object connection) {
        HttpServletRequest httpServletRequest = null;
        if (connection instanceof IHttpConnection) {
            httpServletRequest = (HttpServletRequest) ((IHttpConnection) connection)._nr_getRequest();
        } else {
            try {
                // The same reflective fallback is used for the request, with the cast inside the
                // try. A failure, or a result that is not an HttpServletRequest, leaves null, and
                // create then returns a wrapper whose views are all null.
                httpServletRequest = (HttpServletRequest) connection.getClass().getMethod("getRequest")
                        .invoke(connection);
            } catch (Exception e) {
                // Ignore
            }
        }
        return JettyDelegatingServletHttpRequest.create(httpServletRequest);
    }

    /**
     * Maps the org.eclipse connection and channel classes onto IHttpConnection. Each method stands
     * in for the class's own getRequest or getResponse, as given by the descriptors.
     */
    @InterfaceMapper(originalInterfaceName = "org/eclipse/jetty/io/Connection", className = {
            "org/eclipse/jetty/server/HttpConnection", "org/eclipse/jetty/server/AbstractHttpConnection",
            "org/eclipse/jetty/server/HttpChannel" })
    public static interface EclipseHttpConnection extends IHttpConnection {
        @MethodMapper(invokeInterface = false, originalMethodName = "getRequest", originalDescriptor = "()Lorg/eclipse/jetty/server/Request;")
        Object _nr_getRequest();

        @MethodMapper(invokeInterface = false, originalMethodName = "getResponse", originalDescriptor = "()Lorg/eclipse/jetty/server/Response;")
        Object _nr_getResponse();
    }

    /**
     * Provides the matching mapping for the org.mortbay HttpConnection class, whose getters return
     * org.mortbay request and response types.
     */
    @InterfaceMapper(originalInterfaceName = "org/mortbay/jetty/HttpConnection")
    public static interface HttpConnection extends IHttpConnection {
        @MethodMapper(invokeInterface = false, originalMethodName = "getRequest", originalDescriptor = "()Lorg/mortbay/jetty/Request;")
        Object _nr_getRequest();

        @MethodMapper(invokeInterface = false, originalMethodName = "getResponse", originalDescriptor = "()Lorg/mortbay/jetty/Response;")
        Object _nr_getResponse();
    }

    /**
     * Both mappings extend this common view, so each getter above needs only one instanceof check.
     */
    public static interface IHttpConnection {
        Object _nr_getRequest();

        Object _nr_getResponse();
    }

}
