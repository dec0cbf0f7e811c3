package com.fensalor.util;

import java.security.ProtectionDomain;

/**
 * Hook that lets a class's bytes be rewritten before it is defined.
 */
public interface ClassTransformer {

    /**
     * The instrument transformer method, called when a class is being looked for, so that
     * its byte code can be transformed.
     * @param loader the loader which is looking for class.
     * @param className the name of the class which will be loaded
     * @param classBeingRedefined the class reference which will be redefined
     * @param protectionDomain  the security domain of this class
     * @param classfileBuffer the original byte code of the target class
     * @return byte array
     */
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer);

}
