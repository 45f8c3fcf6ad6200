package com.renrelor.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's log, kept apart from the application's loggers; until premain opens its file, it
 * writes where the root logger does.
 */
public class AgentLogger extends Logger {

    /**
     * Made outside the LogManager, so Logger.getLogger with this name gives another logger.
     */
    AgentLogger() {
        super("com.renrelor.agent", null);
        setParent(Logger.getLogger(""));
    }

    public boolean isFinerEnabled() {
        return isLoggable(Level.FINER);
    }

    public boolean isFinestEnabled() {
        return isLoggable(Level.FINEST);
    }
}
