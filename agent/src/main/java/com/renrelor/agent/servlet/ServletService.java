/*
 * Reads a servlet's config, one of its init parameters and its servlet name by calling
 * getServletConfig, getInitParameter and getServletName through Invoker on the object's runtime
 * class. Each method passes on whatever exception the reflective call throws.
 */
package com.renrelor.agent.servlet;

import com.renrelor.agent.service.AbstractService;
import com.renrelor.agent.util.Invoker;

/**
 * Reads a servlet's config reflectively: the servlet API belongs to the application's loader, and
 * a container's config class is often not public.
 */
public class ServletService extends AbstractService {

    public static final String SERVICE_NAME = ServletService.class.getSimpleName();

    public ServletService() {
        super(SERVICE_NAME);
    }

    public Object getServletConfigForServlet(Object servlet) throws Exception {
        return Invoker.invoke(servlet, servlet.getClass(), "getServletConfig", new Object[0]);
    }

    public String getInitParamForServletConfig(Object servletConfig, String name) throws Exception {
        // The result is cast to String, matching getInitParameter's return type; a parameter that
        // is not set comes back as null.
        return (String) Invoker.invoke(servletConfig, servletConfig.getClass(), "getInitParameter", new Object[] { name });
    }

    public String getServletName(Object servletConfig) throws Exception {
        return (String) Invoker.invoke(servletConfig, servletConfig.getClass(), "getServletName", new Object[0]);
    }

    public boolean isEnabled() {
        return true;
    }

    protected void doStart() {
    }

    protected void doStop() {
    }
}
