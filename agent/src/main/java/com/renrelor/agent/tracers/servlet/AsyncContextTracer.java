/*
 * Finishes a traced call that returns an async context. doFinish checks that the context is
 * instrumented with AsyncContextNr, adds the shared AsyncListenerImpl instance to it through
 * reflection, and then suspends the transaction. The reflective addListener method and the
 * listener are resolved once, on first use, from the class loader of the first async context seen.
 * They are then kept in static fields for all later contexts.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.metricname.MetricNameFormat;
import com.renrelor.agent.util.CleverClassLoader;

import java.lang.reflect.Method;
import java.text.MessageFormat;

/**
 * Traces methods returning an async context. When the method finishes, the
 * agent's async listener is added to the returned context once, and the
 * transaction is suspended.
 */
public class AsyncContextTracer extends AbstractAsyncContextTracer {
    private static final String ADD_LISTENER_METHOD_NAME = "addListener";
    private static final String ASYNC_LISTENER_CLASS = "javax.servlet.AsyncListener";
    private static final String ASYNC_LISTENER_IMPL_CLASS = "com.renrelor.agent.tracers.servlet.AsyncListenerImpl";

    /**
     * A single listener instance shared by every async context; it is created through the
     * container's class loader, which is also where javax.servlet.AsyncListener is looked up.
     */
    private static volatile Object ASYNC_LISTENER;
    private static volatile Method ADD_LISTENER_METHOD;
    /**
     * Set before the lookup runs, so a failed lookup is never retried.
     */
    private static volatile boolean IS_INITIALIZED = false;

    public AsyncContextTracer(Transaction transaction, ClassMethodSignature sig, Object object,
            MetricNameFormat metricNameFormat) {
        super(transaction, sig, object, metricNameFormat);
    }

    @Override
    protected void doFinish(int opcode, Object returnValue) {
        // No async context was returned: there is nothing to listen on, so nothing is suspended.
        if (returnValue == null) {
            return;
        }

        // Check if the async context is instrumented.
        AsyncContextNr asyncContext = null;
        if (returnValue instanceof AsyncContextNr) {
            asyncContext = (AsyncContextNr) returnValue;
        }

        // returnValue not instrumented
        if (returnValue != null && asyncContext == null) {
            String msg = MessageFormat.format("Async context {0} is not an instance of {1}", returnValue.getClass()
                    .getName(), AsyncContextNr.class.getName());
            Agent.LOG.finest(msg);
            return;
        }

        // add the listener
        addListener(asyncContext);

        // suspends the transaction
        suspendTransaction(asyncContext);
    }

    /**
     * The context is marked before any attempt, so a context whose listener could not be added is
     * not tried again.
     */
    private void addListener(AsyncContextNr asyncContext) {
        // If the AsyncContext already has a listener, just return.
        if (asyncContext._nr_getListener()) {
            return;
        }

        // Set the flag indicating a listener has been added
        asyncContext._nr_setListener(true);

        // Unsynchronized check of the volatile flag; initAsyncListener rechecks it under the class
        // lock so only one thread performs the lookup.
        if (!IS_INITIALIZED) {
            initAsyncListener(asyncContext);
        }

        // Null when initialization failed, for example when the listener class or the addListener
        // method could not be found; no listener is added then, but doFinish still suspends the
        // transaction.
        if (ADD_LISTENER_METHOD == null || ASYNC_LISTENER == null) {
            return;
        }

        try {
            ADD_LISTENER_METHOD.invoke(asyncContext, ASYNC_LISTENER);
            if (Agent.LOG.isFinestEnabled()) {
                String msg = MessageFormat.format("Added listener to async context: {0}", asyncContext.getClass()
                        .getName());
                Agent.LOG.finest(msg);
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Exception invoking {0} method on async context {1}: {2}",
                    ADD_LISTENER_METHOD_NAME, asyncContext.getClass()
                            .getName(), e);
            Agent.LOG.finest(msg);
        }
    }

    /**
     * Any exception here, including one from loading the listener class, leaves
     * ADD_LISTENER_METHOD null, and addListener then skips adding listeners.
     */
    private static synchronized void initAsyncListener(Object asyncContext) {
        if (IS_INITIALIZED) {
            return;
        }

        IS_INITIALIZED = true;
        try {
            Class asyncContextClass = asyncContext.getClass();
            ClassLoader asyncContextClassLoader = asyncContextClass.getClassLoader();
            ASYNC_LISTENER = getAsyncListener(asyncContextClassLoader);
            // If we can't load it, there's no point in keeping going
            Class asyncListenerClass = asyncContextClassLoader.loadClass(ASYNC_LISTENER_CLASS);
            ADD_LISTENER_METHOD = getAddListenerMethod(asyncContextClass, asyncListenerClass);
            // Not guaranteed to be accessible
            ADD_LISTENER_METHOD.setAccessible(true);
        } catch (Exception e) {
            ADD_LISTENER_METHOD = null;
            String msg = MessageFormat.format("Exception initializing async context listener: {0}", e);
            Agent.LOG.warning(msg);
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones; a missing method is logged at
     * finest and returned as null.
     */
    private static Method getAddListenerMethod(Class<?> asyncContextClass, Class<?> asyncListenerClass) {
        try {
            return asyncContextClass.getMethod(ADD_LISTENER_METHOD_NAME, asyncListenerClass);
        } catch (Exception e) {
            String msg = MessageFormat.format("Exception getting {0} method for {1}: {2}", ADD_LISTENER_METHOD_NAME,
                    asyncContextClass.getName(), e);
            Agent.LOG.finest(msg);
            return null;
        }
    }

    /**
     * Loads AsyncListenerImpl through CleverClassLoader on top of the container's loader and
     * creates it with its public no-arg constructor; exceptions propagate to initAsyncListener.
     */
    private static Object getAsyncListener(ClassLoader asyncContextClassLoader) throws Exception {
        CleverClassLoader classLoader = new CleverClassLoader(asyncContextClassLoader);
        Class listenerClazz = classLoader.loadClassSpecial(ASYNC_LISTENER_IMPL_CLASS);
        return listenerClazz.getConstructor().newInstance();
    }

}
