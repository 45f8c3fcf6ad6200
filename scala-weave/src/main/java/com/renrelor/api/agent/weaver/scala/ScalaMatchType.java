/*
 * Names the three match kinds a ScalaWeave annotation's type() selects.
 */
package com.renrelor.api.agent.weaver.scala;

public enum ScalaMatchType {
    ExactClass,
    Trait,
    Object
}
