/*
 * Matches only the class javax.servlet.http.HttpServlet itself by exact name, and sends every
 * matched service call to the one ServletTracerFactory built with the pointcut.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.DefaultPointCut;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;

/**
 * Hands the calls of HttpServlet.service, whose this is the application's servlet, to
 * ServletTracerFactory.
 */
@PointCut
public class HttpServletPointCut extends DefaultPointCut {

    public HttpServletPointCut(ClassTransformer classTransformer) {
        // Both the public service(ServletRequest, ServletResponse) and the protected
        // service(HttpServletRequest, HttpServletResponse) are matched; in the servlet API the
        // first calls the second, so one request can pass through both.
        super(new PointCutConfiguration(HttpServletPointCut.class.getName(), null, true), new ServletTracerFactory(),
                new ExactClassMatcher("javax/servlet/http/HttpServlet"), new ExactMethodMatcher("service",
                        "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V",
                        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"));
    }
}
