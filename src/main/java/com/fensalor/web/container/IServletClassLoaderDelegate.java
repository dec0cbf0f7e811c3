package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.ClassTransformer;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

/**
 * The class loaders behind a ServletClassLoader: the lib and classes loaders of a web module and
 * its JSP loader, created by ServletClassLoaderDelegateFactory.
 */
public interface IServletClassLoaderDelegate {
    void initialize(ServletClassLoader loader, ClassLoader parent, WebModule webapp, URL baseURL) throws IOException;

    Class<?> addClass(String name, byte[] b);

    Class<?> addClass(String name, byte[] b, ProtectionDomain pd);

    void addFile(File file);

    void addURL(URL url);

    void addTransformer(ClassTransformer xformer);

    Class<?> loadClass(String name) throws ClassNotFoundException;

    Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException;

    URL getResource(String name);

    Enumeration<URL> getResources(String name) throws IOException;

    String getClassPath();

    File[] getJarFiles();

    URL[] getURLs();

    Package getPackage(String name);

    boolean isLoadedClass(Class<?> c);

    /** 2: rebuild all loaders, 1: rebuild only the JSP loader, 0: nothing changed. */
    int shouldReload();

    /**
     * option takes a value returned by shouldReload.
     */
    void recreate(int option);

    void setBasePath(File file);

    /**
     * recreate(2) replaces this loader, so fetch it again after a reload rather than keeping it.
     */
    DynamicClassLoader getClassesLoader();

    /**
     * Replaced by recreate(1) or recreate(2); fetch it again after a reload.
     */
    ReloadableClassLoader getJspLoader();

    void invalidate();

    boolean isValid();

    void setPreferWar(boolean preferWar);

    void setId(String id);

    void exit();
}
