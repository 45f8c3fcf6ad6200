/*
 * Mixes onto javax.servlet.http.HttpServletResponse so the agent can set response headers.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "javax/servlet/http/HttpServletResponse")
public interface HttpServletResponse {

    void setHeader(String name, String value);
}
