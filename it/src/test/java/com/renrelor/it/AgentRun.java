package com.renrelor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrelor.collector.Collector;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.tools.ToolProvider;

/**
 * A host main started in its own JVM with -javaagent:renrelor.jar, reporting every second to a
 * collector stand-in that runs in the test's JVM. Its files are in target/it/[name].
 */
public class AgentRun implements AutoCloseable {

    final File dir;
    final Collector collector;
    final int port;
    /**
     * Taken from the agent.jar system property; without it new File throws NullPointerException.
     */
    File agentJar = new File(System.getProperty("agent.jar"));
    private final File config;
    private Process process;

    public AgentRun(String name, String... configLines) throws IOException {
        dir = new File("target/it/" + name);
        dir.mkdirs();
        // Given port 0; the port it reports is written into the config below.
        collector = new Collector(0, new PrintStream(new File(dir, "collector.out")));
        // The socket only finds a free port and is closed at once, so the host can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        config = new File(dir, "renrelor.yml");
        // Replaces any file from an earlier run. The test's own lines are appended after these.
        Files.write(config.toPath(), List.of("app_name: " + name, "host: localhost", "port: " + collector.getPort(),
                "harvest_interval: 1", "log_level: finer", "log_file_name: " + new File(dir, "agent.log").getAbsolutePath()));
        Files.write(config.toPath(), List.of(configLines), java.nio.file.StandardOpenOption.APPEND);
    }

    /**
     * Starts mainClass with the jars of target/hosts/[host], the test classes, and the sources of
     * src/test/hosts/common and of each folder that sources lists (comma-separated) compiled
     * against those jars (none when sources is null), passing it the free port; waits for that port
     * when waitForPort.
     */
    public AgentRun start(String host, String sources, String mainClass, boolean waitForPort, String... args) throws Exception {
        String classPath = new File("target/test-classes").getAbsolutePath();
        // listFiles gives null when the folder is missing, as for a host with no jars. Only the
        // test classes are then on the class path.
        File[] jars = new File("target/hosts/" + host).listFiles();
        for (File jar : jars == null ? new File[0] : jars) {
            classPath += File.pathSeparator + jar.getAbsolutePath();
        }
        if (sources != null) {
            // One output folder per host and source list, e.g.
            // target/host-classes/jetty-async-continuation for host jetty and sources
            // "async,continuation".
            File classes = new File("target/host-classes/" + host + "-" + sources.replace(',', '-'));
            // Compiles only when mkdirs creates the folder. A folder left from an earlier run is
            // reused as it is.
            if (classes.mkdirs()) {
                List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.getPath(), "-cp", classPath));
                // common is always compiled in, ahead of the listed folders.
                for (String folder : ("common," + sources).split(",")) {
                    for (File source : new File("src/test/hosts/" + folder).listFiles()) {
                        javac.add(source.getPath());
                    }
                }
                // javac returns 0 on success; any other value fails the test.
                assertEquals("compiling " + sources, 0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                        javac.toArray(new String[0])));
            }
            classPath += File.pathSeparator + classes.getAbsolutePath();
        }
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + agentJar.getAbsolutePath(),
                "-Drenrelor.config.file=" + config.getAbsolutePath(), "-cp", classPath, mainClass, String.valueOf(port)));
        command.addAll(List.of(args));
        // Run in its own folder, where whatever the host writes stays.
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "host.out")).start();
        // The host goes with the test's JVM even when a failing check left this run unclosed.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        if (waitForPort) {
            // Ready once a connection to the port succeeds. Each try closes its socket.
            waitFor("the host's port", () -> {
                try (Socket socket = new Socket("localhost", port)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
        }
        return this;
    }

    /**
     * GETs the path from the host; returns the response, its headers under their names.
     */
    public HttpURLConnection get(String path, String... headerNamesAndValues) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Names and values alternate: ("Accept", "text/plain") sets one header. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headerNamesAndValues.length; i += 2) {
            connection.setRequestProperty(headerNamesAndValues[i], headerNamesAndValues[i + 1]);
        }
        // Sends the request and waits for the status, so the host has answered before this
        // returns.
        connection.getResponseCode();
        return connection;
    }

    /**
     * The count of the metric over every metric_data of the application (of any when app is null)
     * that the stand-in received.
     */
    public int count(String app, String metric) {
        // The summed count is cut to an int.
        return (int) sum(app, metric, "count");
    }

    /**
     * The sum of the metric's field (count or total) over every metric_data of the application (of
     * any when app is null) that the stand-in received.
     */
    double sum(String app, String metric, String field) {
        double sum = 0;
        boolean ofApp = false;
        for (String line : collector.getLines()) {
            if (line.startsWith("metric_data ")) {
                // Metric lines belong to the last metric_data header above them. The trailing
                // space keeps app=shop from matching app=shopping.
                ofApp = app == null || line.startsWith("metric_data app=" + app + " ");
            } else if (ofApp && line.startsWith("  metric " + metric + " count=")) {
                // Takes the value after the field up to the next space. For "  metric X count=2
                // total=0.5", field total adds 0.5 and field count adds 2.
                sum += Double.parseDouble(line.split(" " + field + "=")[1].split(" ")[0]);
            }
        }
        return sum;
    }

    public int count(String metric) {
        return count(null, metric);
    }

    public boolean received(Predicate<String> line) {
        return collector.getLines().stream().anyMatch(line);
    }

    /**
     * Waits at most two minutes for the condition.
     */
    public void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 120_000_000_000 ns is two minutes.
        for (long end = System.nanoTime() + 120_000_000_000L; !condition.getAsBoolean();) {
            // The condition is checked again, so one met just at the deadline or as the host exits
            // still passes. Otherwise the wait fails once time is up or the host has died.
            assertTrue("waited in vain for " + what + ", see " + dir,
                    condition.getAsBoolean() || System.nanoTime() < end && (process == null || process.isAlive()));
            Thread.sleep(200);
        }
    }

    public void waitForCount(String metric, int count) throws InterruptedException {
        waitFor(metric + " count " + count, () -> count(metric) >= count);
    }

    @Override
    public void close() throws Exception {
        if (process != null) {
            // Waits until the host is gone before the collector stops.
            process.destroyForcibly().waitFor();
        }
        collector.stop();
    }
}
