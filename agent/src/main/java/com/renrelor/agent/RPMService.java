/*
 * Gathers one application's metrics and errors between harvests and posts them to the collector as
 * JSON over HTTP. Request threads record into the current StatsEngine and add errors. On the
 * harvest thread, harvest() connects when needed to obtain a run id, swaps in a fresh engine,
 * notifies listeners, and sends metric_data and then error_data. Each call to the collector goes
 * through invoke(), which carries the license key and, once connected, the run id.
 */
package com.renrelor.agent;

import com.renrelor.agent.config.AgentConfig;
import com.renrelor.agent.deps.org.yaml.snakeyaml.Yaml;
import com.renrelor.agent.environment.Environment;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.stats.Stats;
import com.renrelor.agent.stats.StatsEngine;
import com.renrelor.agent.util.Json;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * The connection of one application to the collector: its metrics and errors, sent each harvest.
 * It connects at its first harvest, so what the agent learns of the server at start-up goes with
 * the connect.
 */
public class RPMService implements IRPMService {

    private final String appName;
    /**
     * Request threads record into whichever engine is current, and harvest swaps in a new one
     * atomically.
     */
    private final AtomicReference<StatsEngine> statsEngine = new AtomicReference<StatsEngine>(new StatsEngine());
    private final List<Map<String, Object>> errors = new ArrayList<Map<String, Object>>();
    /**
     * Stays null until connect succeeds. It is volatile because harvest and invoke read it on the
     * harvest thread, and it decides whether run_id goes on the query.
     */
    private volatile Object runId;

    public RPMService(String appName) {
        this.appName = appName;
    }

    public String getApplicationName() {
        return appName;
    }

    public void setApplicationServerPort(int port) {
        ServiceFactory.getEnvironmentService().getEnvironment().setPort(port);
    }

    public StatsEngine getStatsEngine() {
        return statsEngine.get();
    }

    public void addError(Map<String, Object> error) {
        synchronized (errors) {
            errors.add(error);
        }
    }

    /**
     * Connects when not connected yet, then sends what was gathered since the last harvest.
     */
    void harvest(List<HarvestListener> listeners) {
        // Connect is retried at every harvest until it succeeds. Returning early leaves the engine
        // and the errors in place, so that data waits for the next harvest.
        if (runId == null) {
            try {
                connect();
            } catch (Exception e) {
                Agent.LOG.log(Level.WARNING, MessageFormat.format("Unable to connect {0} to the collector: {1}", appName, e));
                return;
            }
        }
        // From here on, request threads record into the new engine and the old one belongs to this
        // harvest.
        StatsEngine harvested = statsEngine.getAndSet(new StatsEngine());
        for (HarvestListener listener : listeners) {
            // Listeners get the harvested engine before it is turned into metric maps, so anything
            // they record into it is sent with this harvest.
            listener.beforeHarvest(appName, harvested);
        }
        List<Map<String, Object>> metrics = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Stats> entry : harvested.getStatsMap().entrySet()) {
            Stats stats = entry.getValue();
            metrics.add(map("name", entry.getKey(), "count", stats.getCallCount(), "total", stats.getTotal(), "min",
                    stats.getMinCallTime(), "max", stats.getMaxCallTime(), "sum_of_squares", stats.getSumOfSquares()));
        }
        List<Map<String, Object>> harvestedErrors;
        synchronized (errors) {
            // Copying and clearing under one lock means an error added concurrently lands either
            // in this batch or in the next one, never in both.
            harvestedErrors = new ArrayList<Map<String, Object>>(errors);
            errors.clear();
        }
        try {
            invoke("metric_data", map("metrics", metrics));
            // error_data is posted only when errors were gathered, while metric_data is posted
            // even when it is empty.
            if (!harvestedErrors.isEmpty()) {
                invoke("error_data", map("errors", harvestedErrors));
            }
        } catch (Exception e) {
            // A failed send is logged at FINE only, and the harvested metrics and errors are not
            // put back.
            Agent.LOG.log(Level.FINE, MessageFormat.format("Unable to send the data of {0}: {1}", appName, e));
        }
        // afterHarvest runs whether or not the send succeeded.
        for (HarvestListener listener : listeners) {
            listener.afterHarvest(appName);
        }
    }

    private void connect() throws Exception {
        Environment environment = ServiceFactory.getEnvironmentService().getEnvironment();
        String runtime = ManagementFactory.getRuntimeMXBean().getName();
        // The pid is the part of the runtime name before '@', so 4711@host gives 4711. The
        // collector's return value becomes the run id.
        runId = invoke("connect", map("app_name", appName, "host", InetAddress.getLocalHost().getHostName(), "pid",
                Integer.valueOf(runtime.substring(0, runtime.indexOf('@'))), "port", environment.getPort(),
                "dispatcher", environment.getDispatcher(), "dispatcher_version", environment.getDispatcherVersion()));
        Agent.LOG.info(MessageFormat.format("Connected {0} to the collector, run id {1}", appName, runId));
    }

    private Object invoke(String method, Map<String, Object> body) throws Exception {
        AgentConfig config = ServiceFactory.getConfigService().getAgentConfig();
        // The license key is URL-encoded. run_id is appended only once connected, so the connect
        // call itself goes without it.
        String query = "license_key=" + URLEncoder.encode(config.getLicenseKey(), "UTF-8") + (runId == null ? "" : "&run_id=" + runId);
        HttpURLConnection connection = (HttpURLConnection) new URL("http", config.getHost(), config.getPort(), "/" + method + "?"
                + query).openConnection();
        // Waits at most 10 s to connect and 30 s for a response.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(Json.toJson(body).getBytes("UTF-8"));
        out.close();
        int status = connection.getResponseCode();
        // Any status other than 200 becomes an exception for the caller: connect is retried next
        // harvest, and the data is dropped.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException(MessageFormat.format("{0} answered {1}", method, status));
        }
        InputStream in = connection.getInputStream();
        try {
            // The JSON reply is parsed with the YAML parser, and only its return_value entry is
            // returned; for connect, that entry becomes the run id.
            return ((Map<?, ?>) new Yaml().load(in)).get("return_value");
        } finally {
            in.close();
        }
    }

    /**
     * Takes alternating keys and values, so an odd count fails on the last index. The
     * LinkedHashMap keeps the keys in the order given, and that order carries into the JSON.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
