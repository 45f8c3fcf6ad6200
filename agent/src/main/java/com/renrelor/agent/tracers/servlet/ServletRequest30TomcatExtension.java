/*
 * Gives agent code read access to the existing asyncContext field of
 * org/apache/catalina/connector/Request, returned as a plain Object that callers type-check.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "org/apache/catalina/connector/Request")
public interface ServletRequest30TomcatExtension
{

	@FieldAccessor(fieldName = "asyncContext", fieldDesc = "Lorg/apache/catalina/connector/AsyncContextImpl;", existingField = true)
	public Object _nr_getAsyncContextField();
}
