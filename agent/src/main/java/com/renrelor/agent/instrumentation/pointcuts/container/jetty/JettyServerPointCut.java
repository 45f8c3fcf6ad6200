/*
 * Registers a system sampler for three Jetty server classes, matched on a no-argument `start` or
 * `doStart`. `getSampler` receives the server object and its class name and picks the sampler type
 * from that name. The point cut's configuration is keyed by this class's fully qualified name. It
 * sits in the group named by `AJettyPointCut.JETTY_SERVER_CONFIGURATION_GROUP_NAME`.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.OrMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.instrumentation.pointcuts.container.SystemSamplerPointCut;
import com.renrelor.agent.samplers.MetricSampler;

@PointCut
public class JettyServerPointCut extends SystemSamplerPointCut {
	static final String JETTY5_SERVER_CLASS_NAME = "org/mortbay/http/HttpServer";
	static final String JETTY6_SERVER_CLASS_NAME = "org/mortbay/jetty/Server";
	static final String JETTY7_8_9_SERVER_CLASS_NAME = "org/eclipse/jetty/server/Server";
	static final String JETTY4_START_METHOD_NAME = "start";
	static final String JETTY5_START_METHOD_NAME = "doStart";
	static final String JETTY_START_METHOD_DESC = "()V";

	public JettyServerPointCut(ClassTransformer classTransformer) {
		super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
	}

	private static PointCutConfiguration createPointCutConfig() {
		return new PointCutConfiguration(JettyServerPointCut.class.getName(), AJettyPointCut.JETTY_SERVER_CONFIGURATION_GROUP_NAME, true);
	}

	private static ClassMatcher createClassMatcher() {
		// Class names are in slash-separated internal form; the same constants are compared
		// against `serverClassName` in `getSampler`.
		return ExactClassMatcher.or(new String[] { JETTY5_SERVER_CLASS_NAME, JETTY6_SERVER_CLASS_NAME,
				JETTY7_8_9_SERVER_CLASS_NAME });
	}

	private static MethodMatcher createMethodMatcher() {
		// Method names are not tied to a class, so any of the three classes paired with either
		// `start()V` or `doStart()V` is matched.
		return OrMethodMatcher.getMethodMatcher(new MethodMatcher[] {
				new ExactMethodMatcher(JETTY4_START_METHOD_NAME, JETTY_START_METHOD_DESC),
				new ExactMethodMatcher(JETTY5_START_METHOD_NAME, JETTY_START_METHOD_DESC) });
	}

	/**
	 * Checks run in order: the 7/8/9 name, then the Jetty 5 name. Every other name falls through
	 * to `Jetty6Sampler`. For example, `"org/mortbay/jetty/Server"` gets a `Jetty6Sampler`, and so
	 * does a name in dot form such as `"org.eclipse.jetty.server.Server"`, since neither equals
	 * the constants.
	 */
	protected MetricSampler getSampler(Object server, String serverClassName) throws Exception {
		if (JETTY7_8_9_SERVER_CLASS_NAME.equals(serverClassName)) {
			return new Jetty789Sampler(server);
		}
		if (JETTY5_SERVER_CLASS_NAME.equals(serverClassName)) {
			return new Jetty5Sampler(server);
		}

		return new Jetty6Sampler(server);
	}

	protected String getServerName() {
		return "Jetty";
	}
}
