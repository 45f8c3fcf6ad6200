/*
 * Gives Tomcat's RequestFacade an interface through which the agent reads the facade's existing
 * request field, returned as a plain Object.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;

@InterfaceMixin(originalClassName = "org/apache/catalina/connector/RequestFacade")
public interface RequestFacadeExtension {

    /**
     * The Tomcat request the facade stands for.
     */
    @FieldAccessor(fieldName = "request", fieldDesc = "Lorg/apache/catalina/connector/Request;", existingField = true)
    Object _nr_getRequest();
}
