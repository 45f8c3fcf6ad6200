package com.renrelor.agent.application;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.util.Invoker;

/**
 * Names the application a transaction reports to.
 */
public final class ApplicationNameUtils {

    private static final String APPLICATION_NAME_PARAM = "com.renrelor.agent.APPLICATION_NAME";

    private ApplicationNameUtils() {
    }

    /**
     * With enable_auto_app_naming, the servlet's web application names the transaction's
     * application: its context init parameter com.renrelor.agent.APPLICATION_NAME, else its context
     * path; the root context leaves the configured name.
     */
    public static void setAppNameForServlet(Transaction tx, Object servlet) throws Exception {
        if (!tx.getAgentConfig().isAutoAppNamingEnabled()) {
            return;
        }
        Object config = ServiceFactory.getServletService().getServletConfigForServlet(servlet);
        // The servlet must have a known config; its context is reached by reflection.
        Object context = Invoker.invoke(config, config.getClass(), "getServletContext", new Object[0]);
        String name = (String) Invoker.invoke(context, context.getClass(), "getInitParameter", new Object[] { APPLICATION_NAME_PARAM });
        // An empty init parameter counts as unset.
        if (name == null || name.length() == 0) {
            // One leading slash is dropped: "/shop" gives "shop", and the root context "" gives
            // "", which keeps the configured name.
            name = ((String) Invoker.invoke(context, context.getClass(), "getContextPath", new Object[0])).replaceFirst("^/", "");
        }
        if (name.length() > 0) {
            tx.setApplicationName(name);
        }
    }
}
