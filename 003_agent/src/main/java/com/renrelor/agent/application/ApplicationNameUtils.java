package com.renrelor.agent.application;

import com.renrelor.agent.Transaction;

/**
 * Names the application a transaction reports to.
 */
public final class ApplicationNameUtils {

    private ApplicationNameUtils() {
    }

    public static void setAppNameForServlet(Transaction tx, Object servlet) throws Exception {
    }
}
