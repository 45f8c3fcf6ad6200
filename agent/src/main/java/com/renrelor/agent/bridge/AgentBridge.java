package com.renrelor.agent.bridge;

import com.renrelor.agent.Agent;

/**
 * The agent as weave code sees it; premain points it at the running agent.
 */
public final class AgentBridge {

    /**
     * Null until premain sets it; volatile so weave code on any thread sees the set value.
     */
    public static volatile Agent agent;

    private AgentBridge() {
    }

    public static Agent getAgent() {
        return agent;
    }
}
