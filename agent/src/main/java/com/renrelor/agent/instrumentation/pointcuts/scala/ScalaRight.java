/*
 * Maps current and older Scala Right class names onto this interface so agent code can read the
 * right value.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = {"scala/util/Right", "scala/Right"})
public interface ScalaRight {

    public static final String CLASS = "scala/util/Right";
    public static final String OLD_CLASS = "scala/Right";

    // Backed by the existing field b.
    @FieldAccessor(fieldName = "b", existingField = true)
    public Object get();
}
