/*
 * Mixes onto javax.servlet.http.HttpServletRequest, so the agent can call these request methods,
 * along with those of ServletRequest, on the application's request objects.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.InterfaceMixin;

/**
 * The methods of javax.servlet.http.HttpServletRequest the agent calls.
 */
@InterfaceMixin(originalClassName = "javax/servlet/http/HttpServletRequest")
public interface HttpServletRequest extends ServletRequest {

    String getRequestURI();

    String getHeader(String name);

    String getRemoteUser();

    String[] getParameterValues(String name);
}
