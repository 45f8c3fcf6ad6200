/*
 * Builds the root dispatcher tracer for a Jetty 7, 8 or 9 request from the connection passed as
 * the first argument. It pulls the request and response out of the connection through the
 * IHttpConnection mixin and wraps them for the agent. Before the tracer is built, it resumes any
 * saved transaction tied to the request's async context.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.servlet.AsyncContextNr;
import com.renrelor.agent.tracers.servlet.AsyncDispatcherTracerFactory;
import com.renrelor.agent.tracers.servlet.BasicRequestDispatcherTracer;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpResponse;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;

public class Jetty7_8_9_DispatcherTracerFactory extends AsyncDispatcherTracerFactory {

	public Tracer getTracer(final Transaction tx, final ClassMethodSignature sig,
			final Object object, final Object[] args) {
		Tracer rootTracer = tx.getRootTracer();
        // A root tracer already exists, so this dispatch would not be the root and no tracer is
        // returned.
        if (rootTracer != null) {
            return null;
        }
        final Object connection = args[0];
        final HttpRequest request = this.getRequest(connection);
        // The async context comes from the wrapped request, so the request must be obtained first.
        final AsyncContextNr asyncContext = this.getAsyncContext(request);
        this.resumeSavedTransaction(asyncContext);
        final HttpResponse response = this.getResponse(connection);

		return new BasicRequestDispatcherTracer(tx, //transaction
				sig, // signature
				object, // servlet
				request, // request
				response); // response
	}

	private HttpResponse getResponse(Object connection) {
		Object response = null;
		if (connection instanceof JettyDispatcherTracerFactory.IHttpConnection) {
			JettyDispatcherTracerFactory.IHttpConnection httpConnection = (JettyDispatcherTracerFactory.IHttpConnection) connection;

			response = httpConnection._nr_getResponse();
			
		}
		return JettyResponse.getJettyResponse(response);
	}

	private HttpRequest getRequest(Object connection) {
		HttpServletRequest httpServletRequest = null;
		// When the connection lacks the mixin, a null request is passed to create.
		if (connection instanceof JettyDispatcherTracerFactory.IHttpConnection) {
			JettyDispatcherTracerFactory.IHttpConnection httpConnection = (JettyDispatcherTracerFactory.IHttpConnection) connection;

			Object request = httpConnection._nr_getRequest();
			httpServletRequest = (HttpServletRequest) request;
		}
		return JettyDelegatingServletHttpRequest.create(httpServletRequest);
	}
}
