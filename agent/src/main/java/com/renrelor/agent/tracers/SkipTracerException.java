package com.renrelor.agent.tracers;

/**
 * Thrown by a tracer factory or a tracer's constructor: no tracer for this call.
 */
public class SkipTracerException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
