package com.renrelor.agent.tracers;

/**
 * A tracer that knows the identity of the object it traces.
 */
public interface IdentityTracer extends Tracer {

    int getIdentityHashCode();
}
