/*
 * Drives the periodic harvest on one daemon thread. Listeners are added before start, the config
 * gives the interval in seconds, and each run asks every RPMService to harvest, passing along the
 * shared listener list.
 */
package com.renrelor.agent;

import com.renrelor.agent.service.AbstractService;
import com.renrelor.agent.service.ServiceFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Runs the harvest of every application each harvest_interval seconds: beforeHarvest on each
 * listener, the send, then afterHarvest.
 */
public class HarvestService extends AbstractService {

    public static final String SERVICE_NAME = HarvestService.class.getSimpleName();

    /**
     * A copy-on-write list lets the harvest thread iterate while listeners are still being added.
     */
    private final List<HarvestListener> listeners = new CopyOnWriteArrayList<HarvestListener>();
    private ScheduledExecutorService executor;

    public HarvestService() {
        super(SERVICE_NAME);
    }

    public void addHarvestListener(HarvestListener listener) {
        listeners.add(listener);
    }

    public boolean isEnabled() {
        return true;
    }

    protected void doStart() {
        // The default application connects at the first harvest even when it has nothing to send.
        ServiceFactory.getRPMService();
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Renrelor Harvest");
                // A daemon thread, so the harvest never keeps the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
        long interval = ServiceFactory.getConfigService().getAgentConfig().getHarvestInterval();
        // The first harvest runs one full interval after start. With harvest_interval 60, runs
        // come at 60 s, 120 s and so on.
        executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                harvest();
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    protected void doStop() {
        // Interrupts a harvest that is in progress.
        executor.shutdownNow();
    }

    void harvest() {
        for (RPMService rpmService : ServiceFactory.getRPMServices()) {
            try {
                rpmService.harvest(listeners);
            } catch (Throwable t) {
                Agent.LOG.log(Level.WARNING, "Harvest of " + rpmService.getApplicationName() + " failed", t);
            }
        }
    }
}
