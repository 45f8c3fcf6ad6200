package com.renrelor.api.agent.weaver;

/**
 * How a weave class is matched to the classes it is applied to.
 */
public enum MatchType {
    /** The loaded class of the same name as the weave class. */
    ExactClass
}
