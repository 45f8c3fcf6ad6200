/*
 * Hands out one Stats per metric name and creates it on first request; getStatsMap returns the
 * live backing map.
 */
package com.renrelor.agent.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The metrics of one application, gathered between two harvests.
 */
public class StatsEngine {

    private final ConcurrentMap<String, Stats> stats = new ConcurrentHashMap<String, Stats>();

    public Stats getStats(String name) {
        Stats s = stats.get(name);
        if (s == null) {
            Stats added = new Stats();
            // Two threads may create a Stats for the same new name; putIfAbsent keeps the first
            // one, the other is dropped, and both callers get the stored instance.
            s = stats.putIfAbsent(name, added);
            if (s == null) {
                s = added;
            }
        }
        return s;
    }

    public Map<String, Stats> getStatsMap() {
        return stats;
    }
}
