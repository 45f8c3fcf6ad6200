/*
 * Starts the agent from premain and holds the pieces that the rest of the agent and weave code
 * share: the static log and the single Agent instance that AgentBridge exposes. premain reads a
 * YAML file into an AgentConfig and opens the file log. It then registers the config, environment,
 * servlet, sampler and harvest services with ServiceFactory, adds the class transformer, publishes
 * the instance to AgentBridge and starts the harvest last. A failure at any step is printed to
 * stderr and logged, and the steps after it do not run.
 */
package com.renrelor.agent;

import com.renrelor.agent.bridge.AgentBridge;
import com.renrelor.agent.config.AgentConfig;
import com.renrelor.agent.config.ConfigService;
import com.renrelor.agent.deps.org.yaml.snakeyaml.Yaml;
import com.renrelor.agent.environment.EnvironmentService;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.samplers.SamplerService;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.servlet.ServletService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The agent: its premain, its log, and what weave code reaches through AgentBridge.
 */
public final class Agent {

    /**
     * Created when the class loads, before premain opens the log file, so records logged earlier
     * go to the root logger's handlers through the parent that AgentLogger sets.
     */
    public static final AgentLogger LOG = new AgentLogger();

    private static final Agent INSTANCE = new Agent();

    private Agent() {
    }

    public static Agent getInstance() {
        return INSTANCE;
    }

    /**
     * Debug means FINER or finer, so with the default log_level of info this returns false.
     */
    public static boolean isDebugEnabled() {
        return LOG.isLoggable(Level.FINER);
    }

    public Logger getLogger() {
        return LOG;
    }

    /**
     * Weave code may run on a thread with no running transaction, such as a response written after
     * its request ended: the transaction made for it is not left on the thread.
     */
    public Transaction getTransaction() {
        try {
            return Transaction.getTransaction();
        } finally {
            // Runs whether or not the lookup created the transaction. If no tracer is on the
            // stack, the thread-local is cleared, so a transaction made only for this call does
            // not stay on a pooled thread. A transaction with a running tracer stays on the
            // thread.
            Transaction.removeIfIdle();
        }
    }

    /**
     * Reads renrelor.yml (beside the agent jar, or -Drenrelor.config.file), opens the log, creates
     * the services, adds the class transformer and starts the harvest.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        try {
            // The jar's directory is the base for both the default config file and a relative log
            // file name.
            File jar = new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String configFileName = System.getProperty("renrelor.config.file");
            // The system property wins: with -Drenrelor.config.file set, any renrelor.yml beside
            // the jar is not read.
            File configFile = configFileName != null ? new File(configFileName) : new File(jar.getParentFile(), "renrelor.yml");
            AgentConfig config = new AgentConfig(readConfig(configFile));
            // The log is opened before any service is created, so the messages that services log
            // while starting go to the file.
            openLog(config, jar.getParentFile());
            LOG.info(MessageFormat.format("Renrelor agent starting for {0} with {1}", config.getApplicationName(), configFile));

            // The config service goes in first because HarvestService.doStart and RPMService read
            // the config through ServiceFactory.
            ServiceFactory.addService(new ConfigService(config));
            ServiceFactory.addService(new EnvironmentService());
            ServiceFactory.addService(new ServletService());
            SamplerService samplerService = new SamplerService();
            ServiceFactory.addService(samplerService);
            HarvestService harvestService = new HarvestService();
            // The sampler hears the start and the end of each application's harvest.
            harvestService.addHarvestListener(samplerService);
            ServiceFactory.addService(harvestService);

            instrumentation.addTransformer(new ClassTransformer(new JarFile(jar)));
            AgentBridge.agent = INSTANCE;
            // Only reached when every earlier step succeeded, so a failed start leaves no harvest
            // thread.
            harvestService.start();
            // The pattern {1,number,#} prints the port without grouping, so 8081 shows as 8081
            // rather than 8,081.
            LOG.info(MessageFormat.format("Renrelor agent started, reporting to {0}:{1,number,#} every {2} s", config.getHost(),
                    config.getPort(), config.getHarvestInterval()));
        } catch (Throwable t) {
            // Also printed to stderr because the log file may not be open yet when the failure
            // happens.
            System.err.println("Renrelor agent did not start: " + t);
            LOG.log(Level.SEVERE, "Renrelor agent did not start", t);
        }
    }

    private static Map<?, ?> readConfig(File configFile) throws Exception {
        if (!configFile.isFile()) {
            System.err.println("Renrelor agent: no config file " + configFile + ", using the defaults");
            // A missing file gives a null map to AgentConfig.
            return null;
        }
        InputStream in = new FileInputStream(configFile);
        try {
            // The top level of the file must be a mapping; otherwise the cast fails and premain
            // reports that the agent did not start.
            return (Map<?, ?>) new Yaml().load(in);
        } finally {
            in.close();
        }
    }

    /**
     * log_file_name is read beside the agent jar unless it is absolute.
     */
    private static void openLog(AgentConfig config, File jarDirectory) throws Exception {
        File logFile = new File(config.getLogFileName());
        if (!logFile.isAbsolute()) {
            logFile = new File(jarDirectory, config.getLogFileName());
        }
        // Creates any missing parent directories. The result is not checked, and FileHandler fails
        // if the directory still does not exist.
        logFile.getParentFile().mkdirs();
        // Opened in append mode, so each restart adds to the existing log file.
        FileHandler handler = new FileHandler(logFile.getPath(), true);
        handler.setLevel(Level.ALL);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringWriter sw = new StringWriter();
                // Each record is one line: date, time, level, then the raw message, with no
                // parameter substitution.
                sw.append(String.format("%1$tF %1$tT %2$s %3$s%n", new Date(record.getMillis()), record.getLevel(),
                        record.getMessage()));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(sw));
                }
                return sw.toString();
            }
        });
        // After this, agent records no longer reach the root logger's handlers and go only to the
        // agent's file.
        LOG.setUseParentHandlers(false);
        LOG.addHandler(handler);
        // The configured level is upper-cased, so info becomes INFO. An unknown name throws here
        // after the handler is added, and premain's catch reports it.
        LOG.setLevel(Level.parse(config.getLogLevel().toUpperCase(Locale.ROOT)));
    }
}
