/*
 * Calls beforeSendResponseHeaders on the current transaction whenever a Jetty connection commits
 * its response. It matches commitResponse(boolean) on any of three connection class names, named
 * here for Jetty 6, 7.6 and the later HttpConnection. The point cut is its own invocation handler
 * and creates no tracer.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.EntryInvocationHandler;
import com.renrelor.agent.tracers.PointCutInvocationHandler;

@PointCut
public class Jetty7ConnectionCommitResponsePointCut extends com.renrelor.agent.instrumentation.PointCut implements EntryInvocationHandler {

    private static final String POINT_CUT_NAME = Jetty7ConnectionCommitResponsePointCut.class.getName();
    private static final boolean DEFAULT_ENABLED = true;
    private static final String HTTP_CONNECTION_CLASS_6 = "org/mortbay/jetty/HttpConnection";
    private static final String HTTP_CONNECTION_CLASS_7_6 = "org/eclipse/jetty/server/AbstractHttpConnection";
    private static final String HTTP_CONNECTION_CLASS = "org/eclipse/jetty/server/HttpConnection";
    private static final String COMMIT_RESPONSE_METHOD_NAME = "commitResponse";
    private static final String COMMIT_RESPONSE_METHOD_DESC = "(Z)V";

    public Jetty7ConnectionCommitResponsePointCut(ClassTransformer classTransformer) {
        super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
    }

    private static PointCutConfiguration createPointCutConfig() {
        return new PointCutConfiguration(POINT_CUT_NAME, AJettyPointCut.JETTY_SERVER_CONFIGURATION_GROUP_NAME, DEFAULT_ENABLED);
    }

    private static ClassMatcher createClassMatcher() {
        // One matcher covers all three names, so whichever of these classes the running Jetty
        // provides is instrumented with the same method matcher.
        return ExactClassMatcher.or(new String[]{HTTP_CONNECTION_CLASS, HTTP_CONNECTION_CLASS_7_6, HTTP_CONNECTION_CLASS_6});
    }

    private static MethodMatcher createMethodMatcher() {
        return new ExactMethodMatcher(COMMIT_RESPONSE_METHOD_NAME, COMMIT_RESPONSE_METHOD_DESC);
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        // Returning itself routes each matched call to handleInvocation below.
        return this;
    }

    @Override
    public void handleInvocation(final ClassMethodSignature sig, final Object object, final Object[] args) {
        Transaction tx = Transaction.getTransaction();
        // When no current transaction exists, the commit is ignored.
        if (tx == null) {
            return;
        }
        tx.beforeSendResponseHeaders();
    }

}
