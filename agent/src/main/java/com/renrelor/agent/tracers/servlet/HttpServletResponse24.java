package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.InterfaceMixin;

/**
 * Applied where the servlet API is 2.4 or later, whose responses give their content type.
 */
@InterfaceMixin(originalClassName = "javax/servlet/http/HttpServletResponse")
public interface HttpServletResponse24 extends HttpServletResponse {

    /**
     * Per the servlet API, this is null when no content type was set.
     */
    String getContentType();
}
