package com.renrelor.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the collector service, which cannot be had here. It answers the agent's protocol
 * (POST /connect, /metric_data or /error_data ?license_key=...&run_id=... with a JSON body; a JSON
 * reply whose return_value holds the answer), hands out a run id at each connect, and prints every
 * call it receives so that a user can read what the agent reported. It checks nothing about the
 * licence key.
 */
public class Collector implements HttpHandler {

    private final HttpServer server;
    private final PrintStream out;
    private final AtomicInteger lastRunId = new AtomicInteger();
    private final Map<String, String> appNames = new ConcurrentHashMap<String, String>();
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    /**
     * Listens on port, or on a free port when it is 0.
     */
    public Collector(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Collector collector = new Collector(args.length > 0 ? Integer.parseInt(args[0]) : 8081, System.out);
        collector.print("collector listening on port " + collector.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Every line it has printed.
     */
    public List<String> getLines() {
        return lines;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        String runId = queryValue(exchange.getRequestURI().getQuery(), "run_id");
        Map<?, ?> body = (Map<?, ?>) new Yaml().load(exchange.getRequestBody());
        String app = runId == null ? null : appNames.get(runId);
        String result = "null";
        int status = 200;
        if ("connect".equals(method)) {
            runId = String.valueOf(lastRunId.incrementAndGet());
            appNames.put(runId, String.valueOf(body.get("app_name")));
            print("connect app=" + body.get("app_name") + " host=" + body.get("host") + " pid=" + body.get("pid")
                    + " port=" + body.get("port") + " dispatcher=" + body.get("dispatcher") + " dispatcher_version="
                    + body.get("dispatcher_version") + " -> run_id=" + runId);
            result = runId;
        } else if ("metric_data".equals(method)) {
            List<String> metrics = new ArrayList<String>();
            for (Object o : (List<?>) body.get("metrics")) {
                Map<?, ?> metric = (Map<?, ?>) o;
                metrics.add("  metric " + metric.get("name") + " count=" + metric.get("count") + " total=" + metric.get("total"));
            }
            Collections.sort(metrics);
            print("metric_data app=" + app + " run_id=" + runId + " metrics=" + metrics.size());
            for (String line : metrics) {
                print(line);
            }
        } else if ("error_data".equals(method)) {
            List<?> errors = (List<?>) body.get("errors");
            print("error_data app=" + app + " run_id=" + runId + " errors=" + errors.size());
            for (Object o : errors) {
                Map<?, ?> error = (Map<?, ?>) o;
                print("  error " + error.get("transaction") + " " + error.get("class") + ": " + error.get("message")
                        + " status=" + error.get("status"));
            }
        } else {
            print("unknown method " + method);
            status = 404;
        }
        byte[] reply = ("{\"return_value\": " + result + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private void print(String line) {
        lines.add(line);
        out.println(line);
        out.flush();
    }
}
