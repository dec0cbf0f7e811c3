package com.fensalor.web.container;

import java.io.IOException;
import java.io.InputStream;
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

    /**
     * JspServlet names a page "pkg.Page?n": n counts the recompiles since this loader was made.
     * "?0" is the class pkg.Page itself; a later n is its class file renamed to "pkg.Page?n", so
     * that the recompiled page is defined anew by the same loader (pages with inner classes cannot
     * be renamed: JspServlet has the loader remade and asks for "?0" again).
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        int pos = name.indexOf('?');
        if (pos < 0)
            return super.findClass(name);
        if (name.endsWith("?0"))
            return loadClass(name.substring(0, pos));
        // For example, "org.a.Page?3" reads org/a/Page.class, renames it to "org/a/Page?3" and
        // defines it.
        String file = name.substring(0, pos).replace('.', '/');
        URL url = findResource(file + ".class");
        if (url == null)
            throw new ClassNotFoundException(name);
        try (InputStream in = url.openStream()) {
            byte[] b = new SimpleClassRenamer(in).rename(file, name.replace('.', '/'));
            // defineClass refuses a name this loader has already defined, hence a new n for each
            // recompile.
            return defineClass(name, b, 0, b.length);
        } catch (IOException ex) {
            // A read failure is reported as ClassNotFoundException, with the cause kept.
            throw new ClassNotFoundException(name, ex);
        }
    }
}
