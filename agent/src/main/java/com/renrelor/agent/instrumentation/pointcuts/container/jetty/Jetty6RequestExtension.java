/*
 * Maps the agent's method onto the Jetty 6 request class so the request's continuation can be
 * fetched as a plain Object through a non-interface call.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;

@InterfaceMapper(originalInterfaceName = "org/mortbay/jetty/Request")
public interface Jetty6RequestExtension
{
    @MethodMapper(originalMethodName = "getContinuation", originalDescriptor = "()Lorg/mortbay/util/ajax/Continuation;", invokeInterface = false)
    Object _nr_getContinuation();
}
