/*
 * Mixes into scala.util.Failure an accessor that reads its existing exception field, the throwable
 * a failed result holds.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "scala/util/Failure")
public interface ScalaFailure {

    @FieldAccessor(fieldName = "exception", existingField = true)
    Throwable _nr_exception();
}
