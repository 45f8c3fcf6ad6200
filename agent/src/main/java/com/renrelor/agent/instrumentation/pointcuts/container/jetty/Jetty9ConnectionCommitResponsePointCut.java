/*
 * Jetty 9 counterpart of the commit-response hook. It matches HttpChannel.commitResponse, which
 * takes a ResponseInfo, a ByteBuffer and a boolean and returns a boolean. It calls
 * beforeSendResponseHeaders on the current transaction when that method is invoked. The point cut
 * is its own invocation handler and produces no tracer.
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
public class Jetty9ConnectionCommitResponsePointCut extends com.renrelor.agent.instrumentation.PointCut implements EntryInvocationHandler {

    private static final boolean DEFAULT_ENABLED = true;
    /**
     * The channel's commitResponse takes three arguments and returns a boolean, unlike the
     * single-boolean void form matched by the Jetty 7 point cut, so it needs its own descriptor.
     */
    private static final String HTTP_CONNECTION_CLASS = "org/eclipse/jetty/server/HttpChannel";
    private static final String COMMIT_RESPONSE_METHOD_NAME = "commitResponse";
    private static final String COMMIT_RESPONSE_METHOD_DESC = "(Lorg/eclipse/jetty/http/HttpGenerator$ResponseInfo;Ljava/nio/ByteBuffer;Z)Z";

    public Jetty9ConnectionCommitResponsePointCut(ClassTransformer classTransformer) {
        super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
    }

    private static PointCutConfiguration createPointCutConfig() {
        return new PointCutConfiguration(Jetty9ConnectionCommitResponsePointCut.class.getName(), AJettyPointCut.JETTY_SERVER_CONFIGURATION_GROUP_NAME, DEFAULT_ENABLED);
    }

    private static ClassMatcher createClassMatcher() {
        return new ExactClassMatcher(HTTP_CONNECTION_CLASS);
    }

    private static MethodMatcher createMethodMatcher() {
        return new ExactMethodMatcher(COMMIT_RESPONSE_METHOD_NAME, COMMIT_RESPONSE_METHOD_DESC);
    }

    @Override
    public void handleInvocation(final ClassMethodSignature pSig, final Object pObject, final Object[] pArgs) {
        Transaction tx = Transaction.getTransaction();
        // Without a current transaction there is nothing to prepare, so the call passes through
        // untouched.
        if (tx == null) {
            return;
        }
        tx.beforeSendResponseHeaders();
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        // Returning itself routes each matched invocation to handleInvocation above.
        return this;
    }

}
