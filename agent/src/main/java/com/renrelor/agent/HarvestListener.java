package com.renrelor.agent;

import com.renrelor.agent.stats.StatsEngine;

/**
 * Told of each harvest of each application, before its data is sent and after.
 */
public interface HarvestListener {

    /**
     * statsEngine is already swapped out; what a listener records in it is sent with this harvest.
     */
    void beforeHarvest(String appName, StatsEngine statsEngine);

    void afterHarvest(String appName);
}
