/*
 * Collects MetricSamplers and, in beforeHarvest, runs each one in the order it was added against
 * that harvest's StatsEngine. Only the configured application's harvest runs them.
 */
package com.renrelor.agent.samplers;

import com.renrelor.agent.Agent;
import com.renrelor.agent.HarvestListener;
import com.renrelor.agent.service.AbstractService;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.stats.StatsEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Runs every registered sampler at each harvest of the agent's application.
 */
public class SamplerService extends AbstractService implements HarvestListener {

    public static final String SERVICE_NAME = SamplerService.class.getSimpleName();

    /**
     * Copy-on-write, so samplers can be added during a harvest; the loop sees the list as it was
     * when it began.
     */
    private final List<MetricSampler> samplers = new CopyOnWriteArrayList<MetricSampler>();

    public SamplerService() {
        super(SERVICE_NAME);
    }

    public void addMetricSampler(MetricSampler sampler) {
        samplers.add(sampler);
    }

    public void beforeHarvest(String appName, StatsEngine statsEngine) {
        // Harvests for other application names return at once, so sampler data lands only in the
        // configured application.
        if (!appName.equals(ServiceFactory.getConfigService().getAgentConfig().getApplicationName())) {
            return;
        }
        for (MetricSampler sampler : samplers) {
            // A failing sampler is logged at FINE and the loop goes on, so it cannot stop the
            // others.
            try {
                sampler.sample(statsEngine);
            } catch (Throwable t) {
                Agent.LOG.log(Level.FINE, "Sampler failed", t);
            }
        }
    }

    public void afterHarvest(String appName) {
    }

    public boolean isEnabled() {
        return true;
    }

    protected void doStart() {
    }

    protected void doStop() {
    }
}
