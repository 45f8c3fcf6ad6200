/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

public class JettyDispatcherTracer {
}
