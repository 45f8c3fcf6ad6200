/*
 * Samples Jetty 7 through 9 servers whose connectors implement org.eclipse.jetty.server.Connector.
 * It records the port of the first Connector7 it finds as the application server port. It turns on
 * connector statistics in one of three ways, depending on what each connector implements. The two
 * nested interfaces are mixins for Jetty connector classes, so a connector can be tested with
 * instanceof, cast to them and called without reflection.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.instrumentation.InterfaceMixin;
import com.renrelor.agent.service.ServiceFactory;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.logging.Level;

public class Jetty789Sampler extends JettySampler {

    public Jetty789Sampler(Object server) throws Exception {
        super(server);
    }

    @Override
    protected Class<?> getConnectorClass() throws ClassNotFoundException {
        return getServer().getClass().getClassLoader().loadClass("org.eclipse.jetty.server.Connector");
    }

    @Override
    protected void setAppServerPort() {
        try {
            Object[] serverConnectors = getServerConnectors();
            if (serverConnectors != null && serverConnectors.length > 0) {
                // Only the first connector that is a Connector7 sets the port and ends the method;
                // if none qualifies, no port is recorded and nothing is logged.
                int port = 0;
                for (Object connector : serverConnectors) {
                    if (connector instanceof Connector7) {
                        port = ((Connector7) connector).getPort();
                        if (Agent.LOG.isFinerEnabled()) {
                            String msg = MessageFormat.format("Setting port to {0} in sampler", port);
                            Agent.LOG.log(Level.FINER, msg);
                        }
                        ServiceFactory.getRPMService().setApplicationServerPort(port);
                        return;
                    }
                }
            } else {
                String msg = "Unable to record Jetty server port because there is no connector.";
                Agent.LOG.fine(msg);
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Unable to record Jetty server port: {0}", e);
            Agent.LOG.fine(msg);
        }
    }

    @Override
    protected void enableConnectorStats() throws Exception {
        Object[] connectors = getServerConnectors();
        if (connectors != null) {
            for (Object connector : getServerConnectors()) {
                if (connector != null) {
                    // Connector7 exposes setStatsOn directly, and an AbstractConnector9 instead
                    // gets a new ConnectorStatistics bean. Any other connector falls back to
                    // calling setStatsOn(boolean) by reflection, which throws to the caller if the
                    // connector class lacks that method.
                    if (connector instanceof Connector7) {
                        ((Connector7) connector).setStatsOn(true);
                    } else if (connector instanceof AbstractConnector9) {
                        ((AbstractConnector9) connector).addBean(getConnectorStatsObject());
                    } else {
                        Method setStatsOn = getConnectorClass().getMethod("setStatsOn", Boolean.TYPE);
                        setStatsOn.invoke(connector, Boolean.TRUE);
                    }
                }
            }
        } else {
            Agent.LOG.fine("There are no connectors on the Jetty server object.");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object getConnectorStatsObject() throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        // Loaded through the server's class loader so the name resolves where the Jetty classes
        // live; each call makes a new instance, one per AbstractConnector9.
        Class statClass = getServer().getClass().getClassLoader().loadClass(
                "org.eclipse.jetty.server.ConnectorStatistics");
        return statClass.newInstance();
    }

    @InterfaceMixin(originalClassName = "org/eclipse/jetty/server/AbstractConnector")
    public static interface AbstractConnector9 {
        boolean addBean(Object object);
    }

    @InterfaceMixin(originalClassName = "org/eclipse/jetty/server/Connector")
    public static interface Connector7 {
        void setStatsOn(boolean statsOn);

        int getPort();
    }
}
