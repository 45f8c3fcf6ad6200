package com.renrelor.agent.tracers;

/**
 * What a pointcut hands the calls of its matched methods to: an {@link EntryInvocationHandler} or
 * a {@link TracerFactory}.
 */
public interface PointCutInvocationHandler {
}
