/*
 * Supplies a servlet class loader made of one JSPClassLoader, which serves as classes loader, lib
 * loader and JSP loader at once. initClassLoaders must run first to create that loader, and almost
 * every other method forwards its call to it. recreate swaps in a fresh loader built on the old
 * one's URLs, and exit releases the loader and leaves the field null.
 */
package com.fensalor.web.container;

import com.fensalor.util.ClassTransformer;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public class SimpleLoaderDelegate extends ServletClassLoaderDelegate {

    private JSPClassLoader jspLoader;

    public Class<?> addClass(String name, byte[] b) {
	return jspLoader.addClass(name, b);
    }

    public Class<?> addClass(String name, byte[] b, ProtectionDomain pd) {
	return jspLoader.addClass(name, b, pd);
    }

    public void addFile(File file) {
	jspLoader.addFile(file);
    }

    public void addURL(URL url) {
	jspLoader.addURL(url);
    }

    public Enumeration<URL> getResources(String name) throws IOException {
	return jspLoader.getResources(name);
    }

    public String getClassPath() {
	return jspLoader.getClassPath();
    }

    public URL getResource(String name) {
	return jspLoader.getResource(name);
    }

    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
	return jspLoader.loadClass(name, resolve);
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
	return jspLoader.loadClass(name);
    }

    /**
     * Java evaluates the constructor arguments first, so getURLs is read from the old loader after
     * invalidate and before the field is replaced.
     */
    public void recreate(int option) {
	jspLoader.invalidate();
	jspLoader = new JSPClassLoader(contextRoot, classloaderId, jspLoader.getURLs(), parentLoader);
    }

    /**
     * Adds the file through the same call as addFile.
     */
    public void setBasePath(File file) {
	jspLoader.addFile(file);
    }

    /**
     * Turns the loader's yes-or-no answer into a choice between reloading everything and reloading
     * nothing.
     */
    public int shouldReload() {
	return jspLoader.shouldReload() ? ServletClassLoader.RELOAD_ALL : ServletClassLoader.RELOAD_NONE;
    }

    public DynamicClassLoader getClassesLoader() {
	return jspLoader;
    }

    protected DynamicClassLoader getLibLoader() {
	return jspLoader;
    }

    protected void initClassLoaders(String contextRoot, String classloaderId, ClassLoader parent) {
	if (parent == null) 
	    jspLoader = new JSPClassLoader(contextRoot, classloaderId);
        else 
	    jspLoader = new JSPClassLoader(contextRoot, classloaderId, parent);
	// Stores the parent the loader really uses, so a null parent argument leaves parentLoader set
	// to whatever default JSPClassLoader chose. recreate passes that stored parent on.
	parentLoader = jspLoader.getParent();
    }

    public ReloadableClassLoader getJspLoader() {
	return jspLoader;
    }

    /**
     * This method, setPreferWar and setId do nothing when the loader is null. The other methods
     * dereference it directly and throw NullPointerException after exit.
     */
    public void invalidate() {
	if (jspLoader != null)
	    jspLoader.invalidate();
    }

    public void setPreferWar(boolean preferWar) {
	if (jspLoader != null)
	    jspLoader.setPreferWar(preferWar);
    }

    public void setId(String contextRoot) {
	if (jspLoader != null)
	    jspLoader.setId(contextRoot);
    }

    public URL[] getURLs() {
	return jspLoader.getURLs();
    }

    public void exit() {
	jspLoader.exit();
	jspLoader = null;
    }
    
    public void addTransformer(ClassTransformer xformer) {
	jspLoader.addTransformer(xformer);
    }

    public boolean isValid() {
	return jspLoader.isValid();
    }

}
