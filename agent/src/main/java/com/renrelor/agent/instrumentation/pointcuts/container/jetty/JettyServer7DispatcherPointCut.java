/*
 * Instruments request dispatch on `org/eclipse/jetty/server/Server` by exact name and descriptor,
 * and hands each matched call to a `Jetty7_8_9_DispatcherTracerFactory`. Three descriptors cover
 * the connection or channel type that the dispatch method receives. These are `HttpConnection`,
 * `AbstractHttpConnection` and `HttpChannel`. Only the name and descriptor pairs listed in the
 * matcher are instrumented.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.OrMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.TracerFactory;

@PointCut
public class JettyServer7DispatcherPointCut extends AJettyPointCut {

	private static final String POINT_CUT_NAME = "jetty_7_dispatcher";
	private static final String HANDLE_ASYNC_METHOD_NAME = "handleAsync";
	private static final String HANDLE_METHOD_NAME = "handle";
	private static final String HANDLE_METHOD_DESC = "(Lorg/eclipse/jetty/server/HttpConnection;)V";
	/**
	 * The same dispatch methods, with an `AbstractHttpConnection` parameter in place of
	 * `HttpConnection`.
	 */
	private static final String HANDLE_METHOD_DESC_7_6 = "(Lorg/eclipse/jetty/server/AbstractHttpConnection;)V";
	/**
	 * Used only with `handle`; no `handleAsync` pairing exists for the `HttpChannel` parameter.
	 */
	private static final String HANDLE_METHOD_DESC_9 = "(Lorg/eclipse/jetty/server/HttpChannel;)V";

	public JettyServer7DispatcherPointCut(ClassTransformer classTransformer) {
		super(POINT_CUT_NAME, createTracerFactory(), createClassMatcher(), createMethodMatcher());
	}

	private static TracerFactory createTracerFactory() {
		return new Jetty7_8_9_DispatcherTracerFactory();
	}

	private static ClassMatcher createClassMatcher() {
		return new ExactClassMatcher("org/eclipse/jetty/server/Server");
	}

	private static MethodMatcher createMethodMatcher() {
		// Five alternatives are combined with `OrMethodMatcher`. Both `handle` and `handleAsync`
		// are paired with the `AbstractHttpConnection` and `HttpConnection` descriptors, but only
		// `handle` is paired with `HttpChannel`.
		return OrMethodMatcher.getMethodMatcher(new MethodMatcher[] {
				new ExactMethodMatcher(HANDLE_METHOD_NAME, HANDLE_METHOD_DESC_7_6),
				new ExactMethodMatcher(HANDLE_ASYNC_METHOD_NAME, HANDLE_METHOD_DESC_7_6),
				new ExactMethodMatcher(HANDLE_METHOD_NAME, HANDLE_METHOD_DESC),
				new ExactMethodMatcher(HANDLE_ASYNC_METHOD_NAME, HANDLE_METHOD_DESC),
				new ExactMethodMatcher(HANDLE_METHOD_NAME, HANDLE_METHOD_DESC_9) });
	}
}
