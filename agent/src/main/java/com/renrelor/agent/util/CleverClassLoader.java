package com.renrelor.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Defines an agent class in a loader whose parent is an application's loader, so that the class
 * links against the application's classes (the servlet API, Hibernate) while the rest of the agent
 * still resolves through the parent.
 */
public class CleverClassLoader extends ClassLoader {

    public CleverClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Defines the named agent class in this loader, from the bytes the agent's own loader holds.
     */
    public synchronized Class<?> loadClassSpecial(String className) throws Exception {
        // A second call returns the class already defined here, since defining the same name twice
        // in one loader throws LinkageError.
        Class<?> loaded = findLoadedClass(className);
        if (loaded != null) {
            return loaded;
        }
        // The bytes come from the agent's own loader, not the parent, so the class is defined in
        // this loader and links against the parent's classes.
        InputStream in = CleverClassLoader.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class");
        if (in == null) {
            throw new ClassNotFoundException(className);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();
            return defineClass(className, bytes, 0, bytes.length);
        } finally {
            in.close();
        }
    }
}
