package com.renrelor.agent.tracers;

/**
 * Called at the entry of each matched method, with the method's this (null for a static method)
 * and its arguments.
 */
public interface EntryInvocationHandler extends PointCutInvocationHandler {

    /**
     * Returns nothing, so it cannot wrap the call in a tracer; it only acts on entry.
     */
    void handleInvocation(ClassMethodSignature sig, Object object, Object[] args);
}
