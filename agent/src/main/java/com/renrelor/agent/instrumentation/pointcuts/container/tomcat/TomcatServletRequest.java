package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.tracers.servlet.HttpServletRequest;
import com.renrelor.agent.tracers.servlet.HttpServletRequestExtension;

/**
 * What a TomcatRequestAdapter adds to the Coyote or Grizzly request class.
 */
public interface TomcatServletRequest extends HttpServletRequest, HttpServletRequestExtension {

    /**
     * TomcatRequestAdapter generates this method. The index taken by the two getters below goes
     * straight to Cookies.getCookie.
     */
    int _nr_getCookieCount();

    String _nr_getCookieName(int index);

    String _nr_getCookieValue(int index);
}
