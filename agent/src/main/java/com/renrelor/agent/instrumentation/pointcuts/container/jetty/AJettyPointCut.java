/*
 * Base for Jetty point cuts. It puts every subclass into one configuration group that is enabled
 * by default, and each subclass supplies its own name, tracer factory and matchers.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.DefaultPointCut;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.tracers.TracerFactory;

abstract class AJettyPointCut extends DefaultPointCut
{

    /**
     * Group name shared with the other Jetty point cuts in this package, which also use it
     * directly to build their own configurations.
     */
    static final String JETTY_SERVER_CONFIGURATION_GROUP_NAME = "jetty_server";

    public AJettyPointCut(String configName, TracerFactory tracerFactory,
                          ClassMatcher classMatcher, MethodMatcher methodMatcher)
    {
        super(new PointCutConfiguration(configName, JETTY_SERVER_CONFIGURATION_GROUP_NAME, true), tracerFactory,
                classMatcher, methodMatcher);
    }

}
