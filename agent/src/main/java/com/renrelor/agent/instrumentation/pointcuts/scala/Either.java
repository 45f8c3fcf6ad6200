/*
 * Common view of a Scala Either value exposing its held object.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

public interface Either {

    Object get();

}
