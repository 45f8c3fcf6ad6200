package com.renrelor.agent.util;

import java.lang.reflect.Method;

/**
 * Reflective calls on objects of the application's classes, whose declaring classes may not be
 * public.
 */
public final class Invoker {

    private Invoker() {
    }

    /**
     * Calls the first method named methodName that takes args.length arguments, declared by clazz or
     * one of its superclasses.
     */
    public static Object invoke(Object target, Class<?> clazz, String methodName, Object[] args) throws Exception {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Matches on name and argument count only, so among overloads of equal arity the
                // first one getDeclaredMethods lists is called. A subclass's method is found
                // before its superclass's.
                if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                    // Needed when the declaring class or the method is not public.
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}
