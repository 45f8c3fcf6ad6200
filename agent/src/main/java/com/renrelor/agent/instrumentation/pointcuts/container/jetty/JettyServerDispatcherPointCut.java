/*
 * Hooks `handle(HttpConnection)` on `org/mortbay/jetty/Server` under the name `jetty_6_dispatcher`
 * and hands matched calls to a `JettyDispatcherTracerFactory`. The descriptor array holds one
 * signature.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;

@PointCut
public class JettyServerDispatcherPointCut extends AJettyPointCut {

	public JettyServerDispatcherPointCut(ClassTransformer classTransformer) {
		super("jetty_6_dispatcher", new JettyDispatcherTracerFactory(), new ExactClassMatcher("org/mortbay/jetty/Server"),
				createExactMethodMatcher("handle", new String[] { "(Lorg/mortbay/jetty/HttpConnection;)V" }));
	}
}
