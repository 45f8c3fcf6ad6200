/*
 * Samples a Jetty server's request thread pool and connectors into metrics, reaching each server
 * method reflectively or through mapped interfaces. Construction turns on statistics for each
 * connector present at that moment, records the server version and records the first connector's
 * port. After that, each sample call adds up acceptor threads across connectors and reads total
 * and busy thread counts from the pool. It then records total, busy and the busy fraction.
 * Subclasses supply the connector class and may rename the connectors getter used on the
 * reflective path.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;
import com.renrelor.agent.samplers.MetricSampler;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.stats.StatsEngine;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class JettySampler implements MetricSampler {

    /**
     * The Jetty server instance is held as Object because it is reached only reflectively or
     * through the mapped interfaces.
     */
    private final Object server;

    public JettySampler(Object server) throws Exception {
        this.server = server;
        // Within this class, enableConnectorStats is the only step that can make the constructor
        // throw. Version and port failures are logged at fine and ignored.
        enableConnectorStats();
        getVersionFromServer(server);
        setAppServerPort();
    }

    protected void setAppServerPort() {
        try {
            Object[] serverConnectors = getServerConnectors();
            if (serverConnectors != null && serverConnectors.length > 0) {
                // Only the first connector's port is recorded, and a result that is not an Integer
                // is dropped without logging.
                Object port = getConnectorClass().getMethod("getPort").invoke(serverConnectors[0]);

                if (port instanceof Integer) {
                    ServiceFactory.getRPMService().setApplicationServerPort((Integer) port);
                }
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Unable to record Jetty server port: {0}", e);
            Agent.LOG.fine(msg);
        }
    }

    protected void getVersionFromServer(Object server) {
        try {
            // Reads the server's public getVersion, and the returned string becomes the dispatcher
            // version in the environment.
            String version = (String) server.getClass().getMethod("getVersion").invoke(server);
            ServiceFactory.getEnvironmentService().getEnvironment().setDispatcherVersion(version);
        } catch (Exception e) {
            String msg = MessageFormat.format("Unable to record Jetty version: {0}", e);
            Agent.LOG.fine(msg);
        }
    }

    protected void enableConnectorStats() throws Exception {
        Object[] connectors = getServerConnectors();
        if (connectors != null) {
            // setStatsOn is looked up once on the subclass's connector class and then invoked on
            // each connector. A connector not of that class makes invoke throw, and that exception
            // reaches the constructor.
            final Method setStatsOn = getConnectorClass().getMethod("setStatsOn", boolean.class);
            for (Object connector : getServerConnectors()) {
                setStatsOn.invoke(connector, true);
            }
        } else {
            Agent.LOG.fine("There are no connectors on the Jetty server object.");
        }
    }

    /**
     * Used by a proxy object to access the information from the server that
     * this {@link JettySampler} samples.
     *
     * @return the sampled server object
     */
    protected final Object getServer() {
        return server;
    }

    public void sample(StatsEngine statsEngine) {
        try {
            /*
             * Add up the number of acceptors on each connector and subtract
             * that number from the thread counts.
             */
            int acceptorThreadCount = 0;
            Object[] connectors = getServerConnectors();
            if (connectors != null) {
                for (Object connector : connectors) {
                    // Each connector reports its acceptor count through a public getAcceptors. For
                    // example, a connector with 2 acceptors adds 2 to the amount subtracted below.
                    acceptorThreadCount += ((Number) connector.getClass().getMethod("getAcceptors").invoke(connector)).intValue();
                }
            }

            /*
             * Obtain the ThreadPool from the server and if it exists use it to
             * create metrics.
             */
            Object threadPool = server.getClass().getMethod("getThreadPool").invoke(server);
            if (threadPool != null) {
                String name = threadPool.getClass().getSimpleName();

                // determine a few thread variables differently depending on
                // what kind of thread pool this is
                double totalThreads;
                double busyThreads;
                // A standard executor gives total as its maximum pool size and busy as its active
                // thread count.
                if (threadPool instanceof ThreadPoolExecutor) {
                    // easy case
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) threadPool;
                    totalThreads = executor.getMaximumPoolSize();
                    busyThreads = executor.getActiveCount();
                } else {
                    /*
                     * Compute the counts from the thread pool's publicly
                     * accessible properties, read reflectively.
                     */
                    Number threadCount = (Number) threadPool.getClass().getMethod("getThreads").invoke(threadPool);
                    Number idleCount = (Number) threadPool.getClass().getMethod("getIdleThreads").invoke(threadPool);
                    Number maxThreadCount;
                    try {
                        maxThreadCount = (Number) threadPool.getClass().getMethod("getMaxThreads").invoke(threadPool);
                    } catch (NoSuchMethodException drop) {
                        // A pool without getMaxThreads is treated as full at its current size, so
                        // total equals the present thread count.
                        maxThreadCount = threadCount;
                    }
                    totalThreads = maxThreadCount.doubleValue();
                    busyThreads = threadCount.doubleValue() - idleCount.doubleValue();
                }

                // Example: getMaxThreads 200, getThreads 50, getIdleThreads 10 and 2 acceptors
                // give total 198 and busy 38.
                totalThreads -= acceptorThreadCount;
                busyThreads -= acceptorThreadCount;

                String metricName;
                float metricValue;
                // The pool's simple class name keys the metric, so each pool type gets its own
                // RequestThreads metrics.
                metricName = MessageFormat.format("RequestThreads/{0}/total", name);
                metricValue = (float) totalThreads;
                statsEngine.getStats(metricName).recordDataPoint(metricValue);

                metricName = MessageFormat.format("RequestThreads/{0}/busy", name);
                metricValue = (float) busyThreads;
                statsEngine.getStats(metricName).recordDataPoint(metricValue);

                metricName = "Instance/Busy";
                // Continuing the example, 38 divided by 198 records about 0.19 as the busy
                // fraction.
                metricValue = (float) (busyThreads / totalThreads);
                statsEngine.getStats(metricName).recordDataPoint(metricValue);
            }
        } catch (Throwable t) {
            // clean up to make sure we do no harm here
            String msg = MessageFormat.format("Unable to sample Jetty system: {0}", t);
            Agent.LOG.fine(msg);
        }
    }

    /**
     * Get the class of the connector.
     *
     * @return the connector class
     * @throws ClassNotFoundException if it cannot find the connector class
     */
    protected abstract Class<?> getConnectorClass() throws ClassNotFoundException;

    /**
     * Name of the reflective connectors getter, used only when the server matches neither mapped
     * interface; subclasses may override it.
     */
    protected String getConnectorsMethodName() {
        return "getConnectors";
    }

    protected Object[] getServerConnectors() throws Exception {
        // Hard coded special cases for known Jetty server classes, with a
        // reflective fallback.
        if (server instanceof Server) {
            // The mapped interfaces call getConnectors directly for the two known Jetty server
            // classes; any other server goes through reflection.
            return ((Server) server)._nr_getConnectors();
        } else if (server instanceof Server6) {
            return ((Server6) server)._nr_getConnectors();
        } else {
            return (Object[]) server.getClass().getMethod(getConnectorsMethodName()).invoke(server);
        }
    }

    /**
     * Maps org.eclipse Jetty's Server so that its getConnectors is reachable without reflection.
     */
    @InterfaceMapper(className = "org/eclipse/jetty/server/Server", originalInterfaceName = "org/eclipse/jetty/server/Server")
    public static interface Server {
        @MethodMapper(originalMethodName = "getConnectors", originalDescriptor = "()[Lorg/eclipse/jetty/server/Connector;", invokeInterface = false)
        Object[] _nr_getConnectors();
    }

    /**
     * The same mapping for the org.mortbay Server class.
     */
    @InterfaceMapper(className = "org/mortbay/jetty/Server", originalInterfaceName = "org/mortbay/jetty/Server")
    public static interface Server6 {
        @MethodMapper(originalMethodName = "getConnectors", originalDescriptor = "()[Lorg/mortbay/jetty/Connector;", invokeInterface = false)
        Object[] _nr_getConnectors();
    }

}
