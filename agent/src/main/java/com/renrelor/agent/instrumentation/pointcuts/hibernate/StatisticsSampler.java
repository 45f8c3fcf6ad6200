/*
 * Switches statistics on for one Hibernate session factory and registers with the
 * HibernateStatisticsService fetched for this class's own loader; each recordStats call then reads
 * twelve of the factory's counters and records each as one data point under
 * HibernateStatistics/<counter>.
 */
package com.renrelor.agent.instrumentation.pointcuts.hibernate;

import com.renrelor.agent.Agent;
import com.renrelor.agent.stats.StatsEngine;

import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;

/**
 * Records a Hibernate session factory's statistics, as counted since it was built, at each harvest.
 * Loaded beside the application's Hibernate, whose classes it links against.
 */
public class StatisticsSampler {

    private final SessionFactory sessionFactory;

    public StatisticsSampler(Agent agent, SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Hibernate does not count while statistics are disabled, so collection is switched on
        // before the sampler is registered.
        sessionFactory.getStatistics().setStatisticsEnabled(true);
        HibernateStatisticsService.getHibernateStatisticsService(getClass().getClassLoader()).addStatisticsSampler(this);
    }

    public void recordStats(StatsEngine statsEngine) {
        Statistics s = sessionFactory.getStatistics();
        // counts and names are parallel arrays, so they must keep the same order and length; for
        // example, index 4 records getQueryExecutionCount() under
        // HibernateStatistics/queryExecution.
        long[] counts = { s.getSessionOpenCount(), s.getSessionCloseCount(), s.getTransactionCount(), s.getFlushCount(),
                s.getQueryExecutionCount(), s.getEntityLoadCount(), s.getEntityFetchCount(), s.getEntityInsertCount(),
                s.getEntityUpdateCount(), s.getEntityDeleteCount(), s.getSecondLevelCacheHitCount(), s.getSecondLevelCacheMissCount() };
        String[] names = { "sessionOpen", "sessionClose", "transaction", "flush", "queryExecution", "entityLoad", "entityFetch",
                "entityInsert", "entityUpdate", "entityDelete", "secondLevelCacheHit", "secondLevelCacheMiss" };
        for (int i = 0; i < counts.length; i++) {
            // Each long count is converted to the float that recordDataPoint takes, and each call
            // adds one point holding the running total.
            statsEngine.getStats("HibernateStatistics/" + names[i]).recordDataPoint(counts[i]);
        }
    }
}
