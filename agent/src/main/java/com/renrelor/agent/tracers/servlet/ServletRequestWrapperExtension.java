/*
 * Exposes the existing request field of javax/servlet/ServletRequestWrapper, which
 * ServletTracerFactory reads to reach the wrapped request.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "javax/servlet/ServletRequestWrapper")
public interface ServletRequestWrapperExtension
{

	@FieldAccessor(fieldName = "request", fieldDesc = "Ljavax/servlet/ServletRequest;", existingField = true)
	public Object _nr_getRequest();
}
