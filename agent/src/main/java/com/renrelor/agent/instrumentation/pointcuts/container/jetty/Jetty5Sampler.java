/*
 * Jetty 5 variant of the server sampler. Connectors are found through the server's getListeners
 * method and typed as HttpListener, loaded from the server's own class loader. Version lookup,
 * stat enabling and sampling have empty bodies here.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.stats.StatsEngine;

public class Jetty5Sampler extends JettySampler {
    public Jetty5Sampler(Object server) throws Exception {
        super(server);
    }

    @Override 
    protected Class<?> getConnectorClass() throws ClassNotFoundException {
        return getServer().getClass().getClassLoader().loadClass("org.mortbay.http.HttpListener");
    }

    @Override 
    protected void getVersionFromServer(Object server) {
    }

    @Override 
    protected String getConnectorsMethodName() {
        return "getListeners";
    }

    @Override 
    protected void enableConnectorStats() throws Exception {
    }

    @Override 
    public void sample(StatsEngine statsEngine) {
    }
}
