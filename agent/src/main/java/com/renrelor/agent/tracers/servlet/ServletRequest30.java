/*
 * Declares the Servlet 3.0 async status queries as an interface mixed into
 * javax/servlet/ServletRequest, extending the agent's ServletRequest view.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "javax/servlet/ServletRequest")
public interface ServletRequest30 extends ServletRequest
{
  public boolean isAsyncStarted();

  public boolean isAsyncSupported();
}
