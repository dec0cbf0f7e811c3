/*
 * Splits class loading between a reloadable loader for compiled classes and jars and a JSP loader
 * that is given the reloadable loader when built. Added classes, files and URLs go to the
 * reloadable loader. Class lookups and most resource lookups go through the JSP loader.
 * initClassLoaders must run first, since both fields start null. shouldReload reports which
 * rebuild is needed and recreate performs it, keeping the JSP loader tied to the current
 * reloadable loader.
 */
package com.fensalor.web.container;

import com.fensalor.util.ClassTransformer;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

/**
 * 表示类加载器的代理，
 * 管理两个类加载器，
 * 一个是DynamicClassLoader，用来加载编译过的classes和/lib/*.jar，
 * 另一个是JSPClassLoader，用来加载JSP类。
 * 
 */
public class CompositeLoaderDelegate extends ServletClassLoaderDelegate {
    /**
     * Set by initClassLoaders, replaced only by a full rebuild in recreate, and null after exit.
     */
    private ReloadableClassLoader dynamicLoader;
    /**
     * Holds the reloadable loader it was built with, so it must be rebuilt whenever that loader is
     * replaced.
     */
    private JSPClassLoader jspLoader;

    public CompositeLoaderDelegate() {
    }

    @Override
    public Class<?> addClass(String className, byte[] data) {
        return dynamicLoader.addClass(className, data);
    }

    @Override
    public Class<?> addClass(String className, byte[] data, ProtectionDomain pd) {
        return dynamicLoader.addClass(className, data, pd);
    }

    @Override
    public void addFile(File file) {
        dynamicLoader.addFile(file);
    }

    @Override
    public void addURL(URL url) {
        dynamicLoader.addURL(url);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return jspLoader.getResources(name);
    }

    @Override
    public String getClassPath() {
        return jspLoader.getClassPath();
    }

    @Override
    public URL getResource(String name) {
        if ("".equals(name) || "/".equals(name)) {
            /**
             * 请求根路径时返回classes的路径，而不是lib.
             */
            return dynamicLoader.getResource("");
        }
        // Every name other than the root goes to the JSP loader.
        return jspLoader.getResource(name);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // Lookups start at the JSP loader, which was given the reloadable loader when built.
        return jspLoader.loadClass(name, resolve);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return jspLoader.loadClass(name);
    }

    @Override
    public void recreate(int option) {
        switch (option) {
        case ServletClassLoader.RELOAD_ONLY_JSP:
            // 只重建JSP类加载器
            jspLoader.invalidate();
            // URLs are read from the old loader before the field is overwritten, and the unchanged
            // reloadable loader is passed in, so already loaded compiled classes stay in use.
            jspLoader = new JSPClassLoader(contextRoot, classloaderId,
                    jspLoader.getURLs(), dynamicLoader);
            break;
        default:
            // Any other option, including RELOAD_ALL, rebuilds both loaders.
            jspLoader.invalidate();
            dynamicLoader.invalidate();
            // The reloadable loader is replaced before the JSP loader so the new JSP loader gets
            // the new one. parentLoader was captured in initClassLoaders, so the parent stays the
            // same.
            dynamicLoader = new ReloadableClassLoader(contextRoot,
                    classloaderId, dynamicLoader.getURLs(), parentLoader);
            jspLoader = new JSPClassLoader(contextRoot, classloaderId,
                    jspLoader.getURLs(), dynamicLoader);
            break;
        }
    }

    @Override
    public void setBasePath(File file) {
        jspLoader.addFile(file);
    }

    @Override
    public int shouldReload() {
        // 2: 全部重建, 1: 只重建JSP类加载器, 0: 无需重建
        if (dynamicLoader.shouldReload())
            return ServletClassLoader.RELOAD_ALL;
        if (jspLoader.shouldReload())
            return ServletClassLoader.RELOAD_ONLY_JSP;
        return ServletClassLoader.RELOAD_NONE;
    }

    @Override
    public DynamicClassLoader getClassesLoader() {
        return this.dynamicLoader;
    }

    @Override
    protected DynamicClassLoader getLibLoader() {
        // Compiled classes and lib jars share one loader.
        return this.dynamicLoader;
    }

    @Override
    protected void initClassLoaders(String contextRoot, String classloaderId,
            ClassLoader parent) {
        if (parent == null) {
            this.dynamicLoader = new ReloadableClassLoader(contextRoot,
                    classloaderId);
        } else {
            this.dynamicLoader = new ReloadableClassLoader(contextRoot,
                    classloaderId, parent);
        }
        // Read back from the loader so recreate can pass the same parent whichever constructor was
        // used.
        this.parentLoader = this.dynamicLoader.getParent();
        this.jspLoader = new JSPClassLoader(contextRoot, classloaderId,
                this.dynamicLoader);
    }

    @Override
    public ReloadableClassLoader getJspLoader() {
        return this.jspLoader;
    }

    @Override
    public void invalidate() {
        // Null checks let this run after exit or before initialization.
        if (jspLoader != null)
            jspLoader.invalidate();
        if (dynamicLoader != null)
            dynamicLoader.invalidate();
    }

    @Override
    public void setPreferWar(boolean preferWar) {
        if (dynamicLoader != null)
            dynamicLoader.setPreferWar(preferWar);
        if (jspLoader != null)
            jspLoader.setPreferWar(preferWar);
    }

    @Override
    public void setId(String id) {
        if (dynamicLoader != null)
            dynamicLoader.setId(id);
        if (jspLoader != null)
            jspLoader.setId(id);
    }

    @Override
    public URL[] getURLs() {
        return dynamicLoader.getURLs();
    }

    @Override
    public void exit() {
        // After exit both fields are null, so methods without null checks, such as addClass or
        // isValid, throw NullPointerException.
        jspLoader.exit();
        jspLoader = null;
        dynamicLoader.exit();
        dynamicLoader = null;
    }

    @Override
    public void addTransformer(ClassTransformer xformer) {
        // The same transformer is registered with both loaders.
        jspLoader.addTransformer(xformer);
        dynamicLoader.addTransformer(xformer);
    }

    @Override
    public boolean isValid() {
        return dynamicLoader.isValid() && jspLoader.isValid();
    }
}
