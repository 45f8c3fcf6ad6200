package com.renrelor.agent;

import java.lang.instrument.Instrumentation;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent: its premain, its log, and what weave code reaches through AgentBridge.
 */
public final class Agent {

    public static final AgentLogger LOG = new AgentLogger();

    private static final Agent INSTANCE = new Agent();

    private Agent() {
    }

    public static Agent getInstance() {
        return INSTANCE;
    }

    public static boolean isDebugEnabled() {
        return LOG.isLoggable(Level.FINER);
    }

    public Logger getLogger() {
        return LOG;
    }

    public Transaction getTransaction() {
        return Transaction.getTransaction();
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
    }
}
