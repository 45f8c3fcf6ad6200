/*
 * Instruments the `service` method of `org/mortbay/http/HttpServer`, matched by exact class name
 * and full descriptor, and builds a request dispatcher tracer for each matched call. The nested
 * factory takes the call's first two arguments and adapts them through the mixin interfaces
 * `Jetty5HttpRequest` and `Jetty5HttpResponse` into the agent's `HttpRequest` and `HttpResponse`
 * types. It then wraps them, together with the transaction and the server object, in a
 * `BasicRequestDispatcherTracer`. The mixins name the Jetty classes they stand for through
 * `originalClassName`.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.InterfaceMixin;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.TracerFactory;
import com.renrelor.agent.tracers.servlet.BasicRequestDispatcherTracer;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpResponse;
import com.renrelor.agent.tracers.servlet.HttpServletRequest;
import com.renrelor.agent.tracers.servlet.RequestDispatcherTracerFactory;

import java.util.logging.Level;

@PointCut
public class JettyServer5DispatcherPointCut extends AJettyPointCut {

	private static final String POINT_CUT_NAME = "jetty_5_dispatcher";
	private static final String SERVICE_METHOD_NAME = "service";
	/**
	 * The full JVM descriptor of `service`: it takes Jetty's `HttpRequest` and `HttpResponse` and
	 * returns an `HttpContext`, so overloads with other parameter or return types do not match.
	 */
	private static final String SERVICE_METHOD_DESC = "(Lorg/mortbay/http/HttpRequest;Lorg/mortbay/http/HttpResponse;)Lorg/mortbay/http/HttpContext;";

	public JettyServer5DispatcherPointCut(ClassTransformer classTransformer) {
		super(POINT_CUT_NAME, createTracerFactory(), createClassMatcher(), createMethodMatcher());
	}

	private static TracerFactory createTracerFactory() {
		return new DispatcherTracerFactory();
	}

	private static ClassMatcher createClassMatcher() {
		return new ExactClassMatcher("org/mortbay/http/HttpServer");
	}

	private static MethodMatcher createMethodMatcher() {
		return new ExactMethodMatcher(SERVICE_METHOD_NAME, SERVICE_METHOD_DESC);
	}

	private static class DispatcherTracerFactory extends RequestDispatcherTracerFactory {

		/**
		 * Any exception while adapting the arguments, such as an index error when `args` has fewer
		 * than two entries, is logged at FINE and the method returns null instead of throwing. An
		 * argument that lacks the mixin does not throw; it yields a null request or response that
		 * is still passed to the tracer.
		 */
		protected Tracer getTracerImpl(Transaction tx, ClassMethodSignature sig, Object httpServer, Object[] args) {
			try {
				HttpRequest httpRequest = createHttpRequest(args[0]);
				HttpResponse httpResponse = createHttpResponse(args[1]);
				return new BasicRequestDispatcherTracer(tx, sig, httpServer, httpRequest, httpResponse);
			} catch (Exception e) {
				Agent.LOG.log(Level.FINE, "Unable to create Jetty dispatcher tracer", e);
			}
			return null;
		}

		/**
		 * Returns null rather than failing when the object does not implement the request mixin.
		 */
		private HttpRequest createHttpRequest(Object request) {
			if (request instanceof Jetty5HttpRequest) {
				return Jetty5DelegatingServletHttpRequest.create((Jetty5HttpRequest) request);
			}
			return null;
		}

		private HttpResponse createHttpResponse(Object response) {
			if (response instanceof Jetty5HttpResponse) {
				return Jetty5DelegatingServletHttpResponse.create((Jetty5HttpResponse) response);
			}
			return null;
		}
	}

	/**
	 * Exposes Jetty's request as the agent's `HttpServletRequest`, plus its `getWrapper` accessor.
	 */
	@InterfaceMixin(originalClassName = "org/mortbay/http/HttpRequest")
	public static interface Jetty5HttpRequest extends HttpServletRequest {
		public Object getWrapper();
	}

	/**
	 * Gives the factory typed access to Jetty's response status, reason and wrapper without a
	 * compile-time Jetty dependency.
	 */
	@InterfaceMixin(originalClassName = "org/mortbay/http/HttpResponse")
	public static interface Jetty5HttpResponse {
		public int getStatus();

		public String getReason();

		public Object getWrapper();
	}
}
