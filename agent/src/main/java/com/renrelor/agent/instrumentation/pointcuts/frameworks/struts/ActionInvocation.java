/*
 * Interface mixin for the XWork ActionInvocation class that exposes the invocation's action
 * object.
 */
package com.renrelor.agent.instrumentation.pointcuts.frameworks.struts;

import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "com/opensymphony/xwork2/ActionInvocation")
public interface ActionInvocation {
  public Object getAction();
}
