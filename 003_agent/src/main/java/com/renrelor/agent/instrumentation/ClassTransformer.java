package com.renrelor.agent.instrumentation;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

/**
 * Rewrites the classes the agent's pointcuts, mixins, mappers and weave modules name as they load.
 */
public class ClassTransformer implements ClassFileTransformer {

    public ClassTransformer(JarFile agentJar) {
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        return null;
    }
}
