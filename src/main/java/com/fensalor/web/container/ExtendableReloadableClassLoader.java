/*
 * Makes resource lookups fall back to extra URLs that can be added at run time, while classes
 * still come only from the base loader. The extra URLs sit in a separate URLClassLoader with no
 * parent. That loader is replaced as a whole on each addition, so findResource and findResources
 * read one consistent list through the volatile field. exit closes it after the base loader has
 * exited.
 */
package com.fensalor.web.container;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The lib loader of the separated delegate. Besides its own JARs it finds resources under the
 * extend URLs (the classes directories), searched after its own; classes are not loaded from them.
 */
public class ExtendableReloadableClassLoader extends ReloadableClassLoader {
    /**
     * Starts with no URLs, so lookups find nothing extra until addExtendURL runs; a null parent
     * keeps the lookups to its own URLs.
     */
    private volatile URLClassLoader extendLoader = new URLClassLoader(new URL[0], null);

    ExtendableReloadableClassLoader(String contextRoot, String classloaderId) {
        super(contextRoot, classloaderId);
    }

    ExtendableReloadableClassLoader(String contextRoot, String classloaderId, ClassLoader parent) {
        super(contextRoot, classloaderId, parent);
    }

    /**
     * Copies the current URLs and appends url (two URLs become three), then publishes a new
     * loader; synchronized so two concurrent additions cannot both copy the same old array.
     */
    public synchronized void addExtendURL(URL url) {
        URL[] old = extendLoader.getURLs();
        URL[] urls = new URL[old.length + 1];
        System.arraycopy(old, 0, urls, 0, old.length);
        urls[old.length] = url;
        extendLoader = new URLClassLoader(urls, null);
    }

    @Override
    public URL findResource(String name) {
        URL url = super.findResource(name);
        // Own JARs win: the extend URLs are asked only when the base lookup returns null.
        return url != null ? url : extendLoader.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> list = Collections.list(super.findResources(name));
        list.addAll(Collections.list(extendLoader.findResources(name)));
        return Collections.enumeration(list);
    }

    @Override
    public void exit() {
        super.exit();
        try {
            extendLoader.close();
        } catch (IOException ignore) {
        }
    }
}
