package com.caucho.boot;

/**
 * Stand-in for Resin 3.x's watchdog (not served), whose constructor WatchdogPointCut matches; its
 * main builds one and prints the arguments its config holds.
 */
public class Watchdog {

    private final WatchdogConfig config;

    public Watchdog(WatchdogConfig config) {
        this.config = config;
    }

    public WatchdogConfig getConfig() {
        return config;
    }

    public static void main(String[] args) {
        WatchdogConfig config = new Watchdog(new WatchdogConfig()).getConfig();
        System.out.println("jvm args: " + config.getJvmArgs());
        System.out.println("watchdog args: " + config.getWatchdogArgs());
    }
}
