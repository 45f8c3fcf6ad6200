/*
 * Fires on entry to writeHeaders in either of Resin's two response classes and tells the current
 * thread's transaction that response headers are about to be sent. The point cut is its own
 * invocation handler, so handleInvocation runs directly at method entry and creates no tracer
 * object.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.resin;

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
public class WriteHeadersPointCut extends com.renrelor.agent.instrumentation.PointCut implements EntryInvocationHandler
{

    private static final String POINT_CUT_NAME = WriteHeadersPointCut.class.getName();
    private static final boolean DEFAULT_ENABLED = true;
    /**
     * The class list and the descriptor list are matched independently, so either descriptor is
     * accepted on either response class.
     */
    private static final String RESPONSE_CLASS_3 = "com/caucho/server/connection/AbstractHttpResponse";
    private static final String RESPONSE_CLASS_4 = "com/caucho/server/http/AbstractHttpResponse";
    private static final String WRITE_HEADERS_METHOD_NAME = "writeHeaders";
    private static final String WRITE_HEADERS_METHOD_DESC_3 = "(Lcom/caucho/vfs/WriteStream;I)Z";
    private static final String WRITE_HEADERS_METHOD_DESC_4 = "(I)Z";

    public WriteHeadersPointCut(ClassTransformer classTransformer) {
        super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
    }

    private static PointCutConfiguration createPointCutConfig() {
        // No group name is given, unlike the Tomcat point cuts, which pass a shared
        // instrumentation group; the point cut is enabled by default.
        return new PointCutConfiguration(POINT_CUT_NAME, null, DEFAULT_ENABLED);
    }

    private static ClassMatcher createClassMatcher() {
        return ExactClassMatcher.or(new String[] { RESPONSE_CLASS_3, RESPONSE_CLASS_4 });
    }

    private static MethodMatcher createMethodMatcher() {
        return new ExactMethodMatcher(WRITE_HEADERS_METHOD_NAME, new String[] { WRITE_HEADERS_METHOD_DESC_3, WRITE_HEADERS_METHOD_DESC_4 });
    }

    @Override
    protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
        // Returning this makes handleInvocation the code that runs at each matched entry.
        return this;
    }

    @Override
    public void handleInvocation(final ClassMethodSignature sig, final Object object, final Object[] args) {
        // Off a transaction there is nothing to notify. Because this runs on entry,
        // beforeSendResponseHeaders happens before the original writeHeaders body writes anything.
        final Transaction tx = Transaction.getTransaction();
        if (tx == null) {
            return;
        }
        tx.beforeSendResponseHeaders();
    }
}
