package com.fensalor.web.container;

import java.net.URL;

/**
 * Loads the classes compiled from JSP pages and tag files; it is rebuilt alone when only they
 * change (see ServletClassLoaderDelegate.shouldReload).
 */
public class JSPClassLoader extends ReloadableClassLoader {
    JSPClassLoader(String contextRoot, String classloaderId) {
        super(contextRoot, classloaderId);
    }

    JSPClassLoader(String contextRoot, String classloaderId, ClassLoader parent) {
        super(contextRoot, classloaderId, parent);
    }

    JSPClassLoader(String contextRoot, String classloaderId, URL[] urls, ClassLoader parent) {
        super(contextRoot, classloaderId, urls, parent);
    }
}
