/*
 * Adapts whatever response object Jetty provides to the agent's HttpResponse, choosing the fullest
 * view available. getJettyResponse checks in turn for the IResponse view, the Servlet 2.4 response
 * interface and the plain servlet response interface, and otherwise falls back to reflection. The
 * nested Response and EclipseResponse interfaces are declared as mixins for the org.mortbay and
 * org.eclipse response classes. That gives those classes the IResponse view the first check looks
 * for.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.InterfaceMixin;
import com.renrelor.agent.tracers.servlet.AbstractHttpResponse;
import com.renrelor.agent.tracers.servlet.HttpResponse;
import com.renrelor.agent.tracers.servlet.HttpServletResponse;
import com.renrelor.agent.tracers.servlet.HttpServletResponse24;

public class JettyResponse {

    public static HttpResponse getJettyResponse(final Object response) {
        // IResponse supplies status, reason, content type and header setting, so this adapter
        // forwards every call directly.
        if (response instanceof IResponse) {
            final IResponse r = (IResponse) response;
            return new HttpResponse() {
                @Override
                public int _nr_getResponseStatus() throws Exception {
                    return r.getStatus();
                }

                @Override
                public String _nr_getResponseStatusMessage() throws Exception {
                    return r.getReason();
                }

                @Override
                public String _nr_getContentType() throws Exception {
                    return r.getContentType();
                }

                @Override
                public void _nr_setHeader(String name, String value) {
                    r.setHeader(name, value);
                }
            };
        }
        // The first match wins. This view reports the content type, while status is given as -1
        // and the status message as null.
        if (response instanceof HttpServletResponse24) {
            final HttpServletResponse24 r = (HttpServletResponse24) response;
            return new HttpResponse() {
                @Override
                public int _nr_getResponseStatus() throws Exception {
                    return -1;
                }

                @Override
                public String _nr_getResponseStatusMessage() throws Exception {
                    return null;
                }

                @Override
                public String _nr_getContentType() throws Exception {
                    return r.getContentType();
                }

                @Override
                public void _nr_setHeader(String name, String value) {
                    r.setHeader(name, value);
                }
            };
        }
        // Only header setting is forwarded here. Status -1, a null message and a null content type
        // stand for values this branch does not read.
        if (response instanceof HttpServletResponse) {
            final HttpServletResponse r = (HttpServletResponse) response;
            return new HttpResponse() {
                @Override
                public int _nr_getResponseStatus() throws Exception {
                    return -1;
                }

                @Override
                public String _nr_getResponseStatusMessage() throws Exception {
                    return null;
                }

                @Override
                public String _nr_getContentType() throws Exception {
                    return null;
                }

                @Override
                public void _nr_setHeader(String name, String value) {
                    r.setHeader(name, value);
                }
            };
        }
        // Reflective fallback: getMethod finds the public getters, inherited ones included.
        return new AbstractHttpResponse(response) {
            @Override
            public int _nr_getResponseStatus() throws Exception {
                // A missing getter, or a null response, makes this call throw. Each method
                // declares Exception, so callers must handle the failure. A response without
                // getReason still yields its status through this method.
                return (Integer) response.getClass().getMethod("getStatus").invoke(response);
            }

            @Override
            public String _nr_getResponseStatusMessage() throws Exception {
                return (String) response.getClass().getMethod("getReason").invoke(response);
            }

            @Override
            public String _nr_getContentType() throws Exception {
                return (String) response.getClass().getMethod("getContentType").invoke(response);
            }
        };
    }

    /**
     * Common view of the four response members the first branch needs; both mixins below extend
     * it.
     */
    public static interface IResponse {
        public int getStatus();

        public String getReason();

        public String getContentType();

        public void setHeader(String name, String value);
    }

    /**
     * Declared as a mixin for both org.mortbay response classes, redeclaring the four IResponse
     * methods unchanged.
     */
    @InterfaceMixin(originalClassName = { "org/mortbay/jetty/Response", "org/mortbay/jetty/servlet/ServletHttpResponse" })
    public static interface Response extends IResponse {
        @Override
        public int getStatus();

        @Override
        public String getReason();

        @Override
        public String getContentType();

        @Override
        public void setHeader(String name, String value);
    }

    /**
     * The same mixin declaration for the org.eclipse Jetty response class.
     */
    @InterfaceMixin(originalClassName = "org/eclipse/jetty/server/Response")
    public static interface EclipseResponse extends IResponse {
        @Override
        public int getStatus();

        @Override
        public String getReason();

        @Override
        public String getContentType();

        @Override
        public void setHeader(String name, String value);
    }
}
