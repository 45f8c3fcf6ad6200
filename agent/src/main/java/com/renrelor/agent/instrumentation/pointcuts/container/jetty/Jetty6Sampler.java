/*
 * Jetty 6 sampler that differs from the base only in typing connectors as
 * org.mortbay.jetty.Connector, loaded through the server's class loader.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

public class Jetty6Sampler extends JettySampler {
    public Jetty6Sampler(Object server) throws Exception {
        super(server);
    }

    @Override
    protected Class<?> getConnectorClass() throws ClassNotFoundException {
        return getServer().getClass().getClassLoader().loadClass("org.mortbay.jetty.Connector");
    }
}
