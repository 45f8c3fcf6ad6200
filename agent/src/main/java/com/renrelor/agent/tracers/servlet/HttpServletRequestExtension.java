package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;

/**
 * A request's cookies, each read through the {@link Cookie} mixin.
 */
@InterfaceMapper(originalInterfaceName = "javax/servlet/http/HttpServletRequest")
public interface HttpServletRequestExtension {

    /**
     * Typed Object[] so agent code need not link the servlet Cookie class. Per the servlet API it
     * is null when there are no cookies.
     */
    @MethodMapper(originalMethodName = "getCookies", originalDescriptor = "()[Ljavax/servlet/http/Cookie;")
    Object[] _nr_getCookies();
}
