/*
 * An ASM class visitor that rewrites a request class as it passes through. visit appends the
 * interface to the declared list, and visitEnd then emits the interface's method bodies just
 * before the class is closed. Each generated body loads this, calls into the request and its
 * helper objects by invokevirtual, and either returns the result directly or converts it with
 * Object.toString first. Subclasses supply only internal names and descriptors, so one generator
 * serves both containers.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.Agent;
import com.renrelor.agent.deps.org.objectweb.asm.ClassVisitor;
import com.renrelor.agent.deps.org.objectweb.asm.Opcodes;
import com.renrelor.agent.deps.org.objectweb.asm.Type;
import com.renrelor.agent.deps.org.objectweb.asm.commons.GeneratorAdapter;
import com.renrelor.agent.deps.org.objectweb.asm.commons.Method;

import java.util.Arrays;

/**
 * Adds {@link TomcatServletRequest} to a container's request class, its methods generated from the
 * names and descriptors the subclass supplies: the request URI and the remote user (MessageBytes
 * read as strings), parameter values through the Parameters class, and cookies by index through
 * the Cookies and ServerCookie classes.
 */
public abstract class TomcatRequestAdapter extends ClassVisitor {

    private static final Type OBJECT = Type.getType(Object.class);

    protected final String className;

    TomcatRequestAdapter(ClassVisitor cv, String className) {
        super(Opcodes.ASM9, cv);
        this.className = className;
    }

    public static boolean isRequestClass(String className) {
        return CoyoteRequestAdapter.REQUEST_CLASS_NAME.equals(className) || GrizzlyRequestAdapter.REQUEST_CLASS_NAME.equals(className);
    }

    /**
     * The adapter for the Coyote or the Grizzly request class.
     */
    public static ClassVisitor adapt(ClassVisitor cv, String className) {
        // Any name other than the Coyote one gets a GrizzlyRequestAdapter, without a check against
        // Grizzly's name.
        return CoyoteRequestAdapter.REQUEST_CLASS_NAME.equals(className) ? new CoyoteRequestAdapter(cv, className)
                : new GrizzlyRequestAdapter(cv, className);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The declared interfaces are copied into an array one longer, with TomcatServletRequest's
        // internal name last, so [a/B] becomes [a/B, that name].
        String[] all = Arrays.copyOf(interfaces, interfaces.length + 1);
        all[interfaces.length] = Type.getInternalName(TomcatServletRequest.class);
        Agent.LOG.fine("Applied " + TomcatServletRequest.class.getName() + " to " + className);
        // A generic signature gets the interface appended as L<name>; so that it agrees with the
        // new interface list, while a class without a signature keeps null.
        super.visit(version, access, name, signature == null ? null : signature + 'L' + all[interfaces.length] + ';', superName, all);
    }

    @Override
    public void visitEnd() {
        // The methods are emitted here, after the class's own methods have been visited, and only
        // then is visitEnd passed on.
        Type request = Type.getObjectType(requestClassName());
        GeneratorAdapter g = method("String getRequestURI()");
        g.invokeVirtual(request, new Method("requestURI", requestURIDesc()));
        end(g, true);
        g = method("String getRemoteUser()");
        g.invokeVirtual(request, new Method("getRemoteUser", remoteUserDesc()));
        end(g, true);
        // With this on the stack, the body calls getParameters, pushes the name argument and
        // returns the Parameters object's String[] result without conversion.
        g = method("String[] getParameterValues(String)");
        g.invokeVirtual(request, new Method("getParameters", parametersDesc()));
        g.loadArg(0);
        g.invokeVirtual(Type.getObjectType(parametersClassName()), Method.getMethod("String[] getParameterValues(String)"));
        end(g, false);
        // The int from getCookieCount is returned as it is, with no toString step.
        g = method("int _nr_getCookieCount()");
        g.invokeVirtual(request, new Method("getCookies", cookiesDesc()));
        g.invokeVirtual(Type.getObjectType(cookiesClassName()), Method.getMethod("int getCookieCount()"));
        end(g, false);
        // A single template builds _nr_getCookieName(int) and _nr_getCookieValue(int). Each one
        // fetches the cookies, takes the cookie at the index, calls getName or getValue with its
        // own descriptor, and then applies toString to the result.
        for (String part : new String[] { "Name", "Value" }) {
            g = method("String _nr_getCookie" + part + "(int)");
            g.invokeVirtual(request, new Method("getCookies", cookiesDesc()));
            g.loadArg(0);
            g.invokeVirtual(Type.getObjectType(cookiesClassName()), new Method("getCookie", cookieDesc()));
            g.invokeVirtual(Type.getObjectType(cookieClassName()), new Method("get" + part, "Name".equals(part) ? nameDesc() : valueDesc()));
            end(g, true);
        }
        super.visitEnd();
    }

    private GeneratorAdapter method(String method) {
        // Writes straight into the next visitor with public access and no signature or exceptions,
        // and loads this because each body here starts with a call on the request.
        GeneratorAdapter g = new GeneratorAdapter(Opcodes.ACC_PUBLIC, Method.getMethod(method), null, null, cv);
        g.loadThis();
        return g;
    }

    /**
     * returnValue chooses the return opcode from the declared return type, so the String, String[]
     * and int bodies share this ending.
     */
    private static void end(GeneratorAdapter g, boolean toString) {
        if (toString) {
            // If the preceding call returned null, the generated method throws
            // NullPointerException at this call.
            g.invokeVirtual(OBJECT, Method.getMethod("String toString()"));
        }
        g.returnValue();
        g.endMethod();
    }

    protected abstract String requestClassName();

    protected abstract String requestURIDesc();

    protected abstract String remoteUserDesc();

    protected abstract String parametersDesc();

    protected abstract String parametersClassName();

    protected abstract String cookiesDesc();

    protected abstract String cookiesClassName();

    protected abstract String cookieDesc();

    protected abstract String cookieClassName();

    protected abstract String valueDesc();

    protected abstract String nameDesc();
}
