/*
 * Mixed into the listed container async-context classes so the agent can keep per-context data in
 * the fields it names: the owning transaction and a flag saying whether the agent's listener was
 * added.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;
import com.renrelor.agent.transaction.TransactionContext;

@InterfaceMixin(originalClassName = { "org/apache/catalina/core/AsyncContextImpl",
        "org/eclipse/jetty/server/AsyncContinuation",
        "org/apache/catalina/connector/AsyncContextImpl",
        "org/apache/catalina/connector/Request$AsyncContextImpl",
        "weblogic/servlet/internal/async/AsyncContextImpl",
        "com/caucho/server/http/AsyncContextImpl",
        "com/ibm/ws/webcontainer/async/WSAsyncContextImpl",
        "org.mortbay.jetty.nio.SelectChannelConnector$RetryContinuation",
        "org/eclipse/jetty/server/HttpChannelState",
        "org/eclipse/jetty/server/AsyncContextState" })
public interface AsyncContextNr extends TransactionContext {

    // Holds the transaction that the listener callbacks and resumeSavedTransaction later read;
    // volatile access makes a write visible to other threads.
    @FieldAccessor(fieldName = "transaction", volatileAccess = true)
    void _nr_setTransaction(Object tx);

    @FieldAccessor(fieldName = "transaction", volatileAccess = true)
    Object _nr_getTransaction();

    /*
     * This field is a flag to tell if the async context has a listener already
     * or not, to prevent adding duplicate listeners.
     */
    @FieldAccessor(fieldName = "listener")
    void _nr_setListener(boolean listener);

    // Read by AsyncContextTracer.addListener before adding a listener; true means the listener is
    // skipped.
    @FieldAccessor(fieldName = "listener")
    boolean _nr_getListener();

}
