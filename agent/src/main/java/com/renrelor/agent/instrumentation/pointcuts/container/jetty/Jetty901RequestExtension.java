/*
 * Maps the agent's method onto Jetty 9's Request class so its HttpChannelState can be read as a
 * plain Object through a non-interface call.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;

@InterfaceMapper(originalInterfaceName = "org/eclipse/jetty/server/Request", className = "org/eclipse/jetty/server/Request")
public interface Jetty901RequestExtension {
	@MethodMapper(originalMethodName = "getHttpChannelState", originalDescriptor = "()Lorg/eclipse/jetty/server/HttpChannelState;", invokeInterface = false)
	Object _nr_getHttpChannelState();
}
