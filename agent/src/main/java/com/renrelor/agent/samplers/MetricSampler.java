package com.renrelor.agent.samplers;

import com.renrelor.agent.stats.StatsEngine;

/**
 * Records data points of a running system at each harvest.
 */
public interface MetricSampler {

    /**
     * A sampler that throws is logged by SamplerService and skipped; the other samplers still run.
     */
    void sample(StatsEngine statsEngine);
}
