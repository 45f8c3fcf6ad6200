/*
 * Lets agent code call updated on a Scala immutable map through an interface method mapped by
 * descriptor.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.MethodMapper;

public interface ScalaImmutableMap {

    String SCALA_IMMUTABLE_MAP_INTERFACE = "scala/collection/immutable/Map";
    String SCALA_IMMUTABLE_MAP_CLASS = "scala/collection/immutable/Map$Map1";
    String SCALA_IMMUTABLE_MAP_DESC = "L" + SCALA_IMMUTABLE_MAP_INTERFACE + ";";
    /**
     * Bytecode signature of updated: two Object arguments, returning the immutable Map interface.
     */
    String UPDATED_METHOD_DESC = "(Ljava/lang/Object;Ljava/lang/Object;)" + SCALA_IMMUTABLE_MAP_DESC;

    @MethodMapper(originalMethodName = "updated", originalDescriptor = UPDATED_METHOD_DESC)
    ScalaImmutableMap _nr_updated(Object key, Object value);
}
