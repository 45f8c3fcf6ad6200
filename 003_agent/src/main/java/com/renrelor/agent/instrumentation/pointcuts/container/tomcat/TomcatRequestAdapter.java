package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.deps.org.objectweb.asm.ClassVisitor;
import com.renrelor.agent.deps.org.objectweb.asm.Opcodes;

/**
 * Adds {@link TomcatServletRequest} to a container's request class, from the names and
 * descriptors its subclass supplies.
 */
abstract class TomcatRequestAdapter extends ClassVisitor {

    protected final String className;

    TomcatRequestAdapter(ClassVisitor cv, String className) {
        super(Opcodes.ASM9, cv);
        this.className = className;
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
