package com.renrelor.agent.servlet;

import com.renrelor.agent.service.AbstractService;

/**
 * Reads a servlet's config reflectively, since the servlet API belongs to the application's loader.
 */
public class ServletService extends AbstractService {

    public static final String SERVICE_NAME = ServletService.class.getSimpleName();

    public ServletService() {
        super(SERVICE_NAME);
    }

    public Object getServletConfigForServlet(Object servlet) throws Exception {
        return servlet.getClass().getMethod("getServletConfig").invoke(servlet);
    }

    public String getInitParamForServletConfig(Object servletConfig, String name) throws Exception {
        return (String) servletConfig.getClass().getMethod("getInitParameter", String.class).invoke(servletConfig, name);
    }

    public String getServletName(Object servletConfig) throws Exception {
        return (String) servletConfig.getClass().getMethod("getServletName").invoke(servletConfig);
    }

    public boolean isEnabled() {
        return true;
    }

    protected void doStart() {
    }

    protected void doStop() {
    }
}
