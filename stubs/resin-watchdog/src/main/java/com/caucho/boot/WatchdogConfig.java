package com.caucho.boot;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the configuration of Resin 3.x's watchdog (not served): it keeps the arguments given
 * to the JVM of the Resin server it starts, and to the watchdog itself.
 */
public class WatchdogConfig {

    private final List<String> jvmArgs = new ArrayList<String>();
    private final List<String> watchdogArgs = new ArrayList<String>();

    public void addJvmArg(String arg) {
        jvmArgs.add(arg);
    }

    public void addWatchdogArg(String arg) {
        watchdogArgs.add(arg);
    }

    public List<String> getJvmArgs() {
        return jvmArgs;
    }

    public List<String> getWatchdogArgs() {
        return watchdogArgs;
    }
}
