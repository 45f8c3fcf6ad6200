package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.deps.org.objectweb.asm.ClassVisitor;

/**
 * Supplies the Grizzly names and descriptors that TomcatRequestAdapter uses. They mirror the
 * Coyote ones under com.sun.grizzly packages.
 */
class GrizzlyRequestAdapter extends TomcatRequestAdapter
{

    /**
     * Package-visible so other classes in this package can refer to the Grizzly request class.
     */
    static final String REQUEST_CLASS_NAME = "com/sun/grizzly/tcp/Request";
    /**
     * URI, remote user, cookie value and cookie name all return MessageBytes, so they share one
     * descriptor.
     */
    private static final String REQUEST_URI_DESC = "()Lcom/sun/grizzly/util/buf/MessageBytes;";
    private static final String REMOTE_USER_DESC = "()Lcom/sun/grizzly/util/buf/MessageBytes;";
    private static final String PARAMETERS_DESC = "()Lcom/sun/grizzly/util/http/Parameters;";
    private static final String PARAMETERS_CLASS_NAME = "com/sun/grizzly/util/http/Parameters";
    private static final String COOKIES_DESC = "()Lcom/sun/grizzly/util/http/Cookies;";
    private static final String COOKIES_CLASS_NAME = "com/sun/grizzly/util/http/Cookies";
    /**
     * Takes an int index and returns the cookie at that position.
     */
    private static final String COOKIE_DESC = "(I)Lcom/sun/grizzly/util/http/ServerCookie;";
    private static final String COOKIE_CLASS_NAME = "com/sun/grizzly/util/http/ServerCookie";
    private static final String VALUE_DESC = "()Lcom/sun/grizzly/util/buf/MessageBytes;";
    private static final String NAME_DESC = "()Lcom/sun/grizzly/util/buf/MessageBytes;";

    public GrizzlyRequestAdapter(final ClassVisitor cv, final String className) {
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
