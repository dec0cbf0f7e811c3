/*
 * Splits a web module's class loading over three loaders chained parent to child: a lib loader
 * (staticLoader), a classes loader (dynamicLoader) and a JSP loader. Added classes, files and URLs
 * go to the classes loader, while class and resource lookups start at the JSP loader so the whole
 * chain can answer them. initClassLoaders must run before other methods use the loaders. recreate
 * swaps in fresh JSP or classes loaders when shouldReload reports a change, and exit tears all
 * three down.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;
import com.fensalor.util.ClassTransformer;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Enumeration;

public class SeparatedLoaderDelegate extends ServletClassLoaderDelegate {
    private static Logger log = Logger.getLogger(SeparatedLoaderDelegate.class.getName());

    /**
     * staticLoader is the parent of dynamicLoader, which is the parent of jspLoader; recreate
     * replaces the lower two but never staticLoader.
     */
    private ExtendableReloadableClassLoader staticLoader;
    private ReloadableClassLoader dynamicLoader;
    private JSPClassLoader jspLoader;

    public SeparatedLoaderDelegate() {
        log.debug("SeparatedLoaderDelegate created");
    }

    @Override
    public Class<?> addClass(String name, byte[] b, ProtectionDomain pd) {
        return dynamicLoader.addClass(name, b, pd);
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
    public Class<?> addClass(String name, byte[] b) {
        return dynamicLoader.addClass(name, b);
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
        return jspLoader.getResource(name);
    }

    @Override
    protected void processJarProtocol(WebModule webapp, URL baseURL, DynamicClassLoader sLoader,
            DynamicClassLoader dLoader) throws IOException {
        super.processJarProtocol(webapp, baseURL, sLoader, dLoader);
        addResourceURL();
    }

    @Override
    protected void processFileProtocol(WebModule webapp, URL baseURL, DynamicClassLoader sLoader,
            DynamicClassLoader dLoader) throws MalformedURLException, IOException {
        super.processFileProtocol(webapp, baseURL, sLoader, dLoader);
        addResourceURL();
    }

    // 将classes加载器的URL同时加到lib加载器的扩展URL中
    private void addResourceURL() {
        // Called after each base-URL protocol handler, so the lib loader's extended URLs include
        // every URL the classes loader holds at that point.
        URL[] urls = dynamicLoader.getURLs();
        for (URL url : urls) {
            staticLoader.addExtendURL(url);
        }
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return jspLoader.loadClass(name, resolve);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return jspLoader.loadClass(name);
    }

    @Override
    public void recreate(int option){
        // RELOAD_ONLY_JSP rebuilds just the JSP loader on the same classes loader, and any other
        // option rebuilds both. The classes loader is rebuilt first so the new JSP loader is
        // parented on it. Each new loader takes the URL list of the one it replaces.
        switch(option) {
            case ServletClassLoader.RELOAD_ONLY_JSP:
                jspLoader.invalidate();
                jspLoader = new JSPClassLoader(contextRoot, classloaderId,
                        jspLoader.getURLs(), dynamicLoader);
                break;
            default:
                jspLoader.invalidate();
                dynamicLoader.invalidate();

                dynamicLoader = new ReloadableClassLoader(contextRoot, classloaderId,
                        dynamicLoader.getURLs(), staticLoader);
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
        // A classes change is checked first and wins, since RELOAD_ALL also rebuilds the JSP
        // loader.
        if (dynamicLoader.shouldReload()) {
            return ServletClassLoader.RELOAD_ALL;
        } else if (jspLoader.shouldReload())
            return ServletClassLoader.RELOAD_ONLY_JSP;

        return ServletClassLoader.RELOAD_NONE;
    }

    @Override
    public DynamicClassLoader getClassesLoader() {
        return dynamicLoader;
    }

    /* (non-Javadoc)
     * @see com.fensalor.web.container.ServletClassLoaderDelegate#getLibLoader()
     */
    @Override
    protected DynamicClassLoader getLibLoader() {
        return staticLoader;
    }

    /* (non-Javadoc)
     * @see com.fensalor.web.container.ServletClassLoaderDelegate#initClassLoaders(String, String, ClassLoader)
     */
    @Override
    protected void initClassLoaders(String contextRoot, String classloaderId, ClassLoader parent) {
        // A null parent selects the lib loader's constructor that takes no parent.
        if (parent == null) {
            this.staticLoader = new ExtendableReloadableClassLoader(contextRoot, classloaderId);
        } else {
            this.staticLoader = new ExtendableReloadableClassLoader(contextRoot, classloaderId, parent);
        }

        dynamicLoader = new ReloadableClassLoader(
                contextRoot, classloaderId, this.staticLoader);

        jspLoader = new JSPClassLoader(contextRoot, classloaderId, dynamicLoader);
    }

    @Override
    public ReloadableClassLoader getJspLoader() {
        return this.jspLoader;
    }

    /* (non-Javadoc)
     * @see com.fensalor.web.container.ServletClassLoaderDelegate#invalidate()
     */
    @Override
    public void invalidate() {
        // These null checks let invalidate, setPreferWar and setId run before initClassLoaders or
        // after exit.
        if (jspLoader != null) {
            jspLoader.invalidate();
        }
        if (dynamicLoader != null) {
            dynamicLoader.invalidate();
        }
        if (staticLoader != null) {
            staticLoader.invalidate();
        }
    }

    @Override
    public void setPreferWar(boolean preferWar) {
        if (staticLoader != null) {
            staticLoader.setPreferWar(preferWar);
        }
        if (dynamicLoader != null) {
            dynamicLoader.setPreferWar(preferWar);
        }
        if (jspLoader != null) {
            jspLoader.setPreferWar(preferWar);
        }
    }

    @Override
    public void setId(String contextRoot) {
        if (staticLoader != null)
            staticLoader.setId(contextRoot);
        if (dynamicLoader != null)
            dynamicLoader.setId(contextRoot);
        if (jspLoader != null)
            jspLoader.setId(contextRoot);
    }

    @Override
    public URL[] getURLs() {
        // Lib URLs come first, then classes URLs; the JSP loader's URLs are not included. When one
        // side is empty, the other array is returned without copying. For example, 2 lib and 3
        // classes URLs give a new array of 5.
        URL[] sArr = staticLoader.getURLs();
        URL[] dArr = dynamicLoader.getURLs();
        int slen = sArr.length;
        int dlen = dArr.length;

        if (slen == 0) {
            return dArr;
        } else if (dlen == 0) {
            return sArr;
        } else {
            int newLen = slen + dlen;
            URL[] newArr = Arrays.copyOf(sArr, newLen);
            System.arraycopy(dArr, 0, newArr, slen, dlen);
            return newArr;
        }
    }

    @Override
    public void exit() {
        // Children are torn down before parents and each field is nulled, so methods that use the
        // loaders without a null check cannot run after exit.
        jspLoader.exit();
        jspLoader = null;
        dynamicLoader.exit();
        dynamicLoader = null;
        staticLoader.exit();
        staticLoader = null;
    }

    @Override
    public void addTransformer(ClassTransformer xformer) {
        // The transformer is registered on each of the three loaders.
        jspLoader.addTransformer(xformer);
        dynamicLoader.addTransformer(xformer);
        staticLoader.addTransformer(xformer);
    }

    @Override
    public boolean isValid() {
        // True only while all three loaders are still valid.
        return dynamicLoader.isValid() &&
               jspLoader.isValid() &&
               staticLoader.isValid();
    }


}
