package com.renrelor.agent.instrumentation.pointcuts.hibernate;

import com.renrelor.agent.stats.StatsEngine;

/**
 * Records a Hibernate session factory's statistics at each harvest.
 */
public class StatisticsSampler {

    public void recordStats(StatsEngine statsEngine) {
    }
}
