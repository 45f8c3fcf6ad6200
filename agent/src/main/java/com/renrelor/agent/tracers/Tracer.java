package com.renrelor.agent.tracers;

/**
 * Times one call of an instrumented method.
 */
public interface Tracer {

    /**
     * The method returned: opcode is the return instruction, returnValue the boxed value (null for
     * void).
     */
    void finish(int opcode, Object returnValue);

    /**
     * The method threw throwable.
     */
    void finish(Throwable throwable);
}
