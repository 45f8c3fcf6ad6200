/*
 * Maps current and older Scala Left class names onto Either, letting agent code read the left
 * value.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = {"scala/util/Left", "scala/Left"})
public interface ScalaLeft extends Either {

    public static final String CLASS = "scala/util/Left";
    public static final String OLD_CLASS = "scala/Left";

    // Backed by the class's existing field a.
    @Override
    @FieldAccessor(fieldName = "a", existingField = true)
    Object get();
}
