/*
 * Maps the listed container request classes onto an agent interface whose _nr_getAsyncContext is
 * bound to their getAsyncContext()Ljavax/servlet/AsyncContext; method, so agent code can call it
 * without compiling against the servlet API.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;

@InterfaceMapper(originalInterfaceName = "javax/servlet/ServletRequest", className = { "com/ibm/ws/webcontainer/srt/SRTServletRequest", "com/caucho/server/http/CauchoRequestWrapper", "com/caucho/server/http/HttpServletRequestImpl", "weblogic/servlet/internal/ServletRequestImpl", "org/apache/catalina/connector/RequestFacade", "javax/servlet/ServletRequestWrapper", "org/apache/catalina/connector/Request", "org/eclipse/jetty/server/Request" })
public interface ServletRequest30Extension
{

	// The result is typed Object, so callers must check its type before using it as an async
	// context.
	@MethodMapper(originalMethodName = "getAsyncContext", originalDescriptor = "()Ljavax/servlet/AsyncContext;")
	public Object _nr_getAsyncContext();
}
