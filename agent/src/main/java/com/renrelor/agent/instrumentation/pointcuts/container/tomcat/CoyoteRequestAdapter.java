/*
 * Supplies the Tomcat Coyote class names and JVM method descriptors that TomcatRequestAdapter, a
 * ClassVisitor wrapper, needs for org.apache.coyote.Request and its helper types. Each override
 * returns one constant, and the parent class decides how they are used.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.deps.org.objectweb.asm.ClassVisitor;

class CoyoteRequestAdapter extends TomcatRequestAdapter
{

    /**
     * Package-visible and in slash-separated internal form, unlike the other constants, which stay
     * private to this adapter.
     */
    static final String REQUEST_CLASS_NAME = "org/apache/coyote/Request";
    /**
     * Four accessors (request URI, remote user, value, name) share this same no-argument
     * descriptor returning MessageBytes, yet each keeps its own constant and override.
     */
    private static final String REQUEST_URI_DESC = "()Lorg/apache/tomcat/util/buf/MessageBytes;";
    private static final String REMOTE_USER_DESC = "()Lorg/apache/tomcat/util/buf/MessageBytes;";
    private static final String PARAMETERS_DESC = "()Lorg/apache/tomcat/util/http/Parameters;";
    private static final String PARAMETERS_CLASS_NAME = "org/apache/tomcat/util/http/Parameters";
    private static final String COOKIES_DESC = "()Lorg/apache/tomcat/util/http/Cookies;";
    private static final String COOKIES_CLASS_NAME = "org/apache/tomcat/util/http/Cookies";
    /**
     * Descriptor of an indexed lookup: it takes an int argument and returns a ServerCookie.
     */
    private static final String COOKIE_DESC = "(I)Lorg/apache/tomcat/util/http/ServerCookie;";
    private static final String COOKIE_CLASS_NAME = "org/apache/tomcat/util/http/ServerCookie";
    private static final String VALUE_DESC = "()Lorg/apache/tomcat/util/buf/MessageBytes;";
    private static final String NAME_DESC = "()Lorg/apache/tomcat/util/buf/MessageBytes;";

    /**
     * The visitor to wrap and the class name are passed straight to TomcatRequestAdapter.
     */
    public CoyoteRequestAdapter(final ClassVisitor cv, final String className) {
        super(cv, className);
    }

    @Override
    protected String requestClassName() {
        return REQUEST_CLASS_NAME;
    }

    @Override
    protected String requestURIDesc() {
        return REQUEST_URI_DESC;
    }

    @Override
    protected String remoteUserDesc() {
        return REMOTE_USER_DESC;
    }

    @Override
    protected String parametersDesc() {
        return PARAMETERS_DESC;
    }

    @Override
    protected String parametersClassName() {
        return PARAMETERS_CLASS_NAME;
    }

    @Override
    protected String cookiesDesc() {
        return COOKIES_DESC;
    }

    @Override
    protected String cookiesClassName() {
        return COOKIES_CLASS_NAME;
    }

    @Override
    protected String cookieDesc() {
        return COOKIE_DESC;
    }

    @Override
    protected String cookieClassName() {
        return COOKIE_CLASS_NAME;
    }

    @Override
    protected String valueDesc() {
        return VALUE_DESC;
    }

    @Override
    protected String nameDesc() {
        return NAME_DESC;
    }
}
