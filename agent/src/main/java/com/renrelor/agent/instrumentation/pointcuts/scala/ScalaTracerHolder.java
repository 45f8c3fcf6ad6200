/*
 * Gives DefaultPromise a tracer field, read and written with volatile access, so a tracer set on
 * one thread is seen by the thread that completes the promise.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

/**
 * A promise holds a tracer that its completion finishes.
 */
@InterfaceMixin(originalClassName = "scala/concurrent/impl/Promise$DefaultPromise")
public interface ScalaTracerHolder {

    @FieldAccessor(fieldName = "tracer", volatileAccess = true)
    void _nr_setTracer(Object tracer);

    @FieldAccessor(fieldName = "tracer", volatileAccess = true)
    Object _nr_getTracer();
}
