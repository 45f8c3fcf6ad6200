package com.renrelor.agent.instrumentation.pointcuts.asynchttp;

import com.renrelor.agent.tracers.Tracer;

/**
 * The tracer of an async HTTP client call, given the response when its promise succeeds. Nothing
 * in the agent creates one yet.
 */
public interface AsyncHttpClientTracer extends Tracer {

    /**
     * Receives the response once the promise succeeds; it is passed untyped.
     */
    void setResponse(Object response);
}
