/*
 * Mixed into the servlet Cookie class so the agent can read a cookie's name and value.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName="javax/servlet/http/Cookie")
public interface Cookie {

    String getName();
    
    String getValue();
    
}
