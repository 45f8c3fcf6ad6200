/*
 * Exposes getAsyncContinuation of org.eclipse Jetty's Request through an agent-side interface. The
 * method is typed as Object, so callers need no Jetty types to read the request's async
 * continuation.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;

@InterfaceMapper(originalInterfaceName = "org/eclipse/jetty/server/Request", className = "org/eclipse/jetty/server/Request")
public interface JettyRequestExtension {

    @MethodMapper(originalMethodName = "getAsyncContinuation", originalDescriptor = "()Lorg/eclipse/jetty/server/AsyncContinuation;", invokeInterface = false)
    Object _nr_getAsyncContinuation();

}
