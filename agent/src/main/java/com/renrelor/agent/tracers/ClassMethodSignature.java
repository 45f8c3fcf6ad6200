package com.renrelor.agent.tracers;

/**
 * The class, method and descriptor of an instrumented method. The instrumentation passes them as
 * class-file constants, so they are interned.
 */
public final class ClassMethodSignature {

    private final String className;
    private final String methodName;
    private final String methodDesc;

    public ClassMethodSignature(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    @Override
    public String toString() {
        // Class-file form, for example a/b/C.run()V.
        return className + '.' + methodName + methodDesc;
    }
}
