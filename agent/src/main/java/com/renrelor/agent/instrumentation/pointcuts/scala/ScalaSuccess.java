/*
 * Mixes into scala.util.Success an accessor that reads its existing value field, the result a
 * successful completion holds.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "scala/util/Success")
public interface ScalaSuccess {

    @FieldAccessor(fieldName = "value", existingField = true)
    Object _nr_value();
}
