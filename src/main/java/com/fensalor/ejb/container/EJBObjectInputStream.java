package com.fensalor.ejb.container;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Reads objects written by EJBObjectOutputStream, resolving classes through the bean's class
 * loader. The serializable stand-ins written for CORBA objects, references and naming contexts
 * turn back into the live objects through their readResolve methods.
 */
public final class EJBObjectInputStream extends ObjectInputStream {

    private final ClassLoader loader;

    public EJBObjectInputStream(ByteArrayInputStream in, ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            // The class is loaded without running its static initializers. Classes the bean loader
            // cannot find fall back to the default resolution.
            return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException ex) {
            return super.resolveClass(desc);
        }
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        // Proxy interfaces come only from the bean loader; one it cannot load throws
        // ClassNotFoundException.
        Class<?>[] classes = new Class<?>[interfaces.length];
        for (int i = 0; i < interfaces.length; i++)
            classes[i] = Class.forName(interfaces[i], false, loader);
        return Proxy.getProxyClass(loader, classes);
    }
}
