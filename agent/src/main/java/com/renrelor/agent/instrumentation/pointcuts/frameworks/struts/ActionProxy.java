/*
 * Interface mixin for the XWork ActionProxy class that exposes the proxy's action name.
 */
package com.renrelor.agent.instrumentation.pointcuts.frameworks.struts;

import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "com/opensymphony/xwork2/ActionProxy")
public interface ActionProxy
{
  public String getActionName();
}
