package com.fensalor.xml.ws.deploy.runtime;

import com.fensalor.deploy.runtime.AbstractWebModuleDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jws.WebService;
import javax.xml.ws.WebServiceProvider;

/**
 * Finds the web service endpoint classes of a web module: concrete classes annotated with
 * @WebService or @WebServiceProvider (an endpoint interface carries @WebService too and is skipped).
 */
public class WebServiceModuleAnnoDetector extends AbstractWebModuleDetector {
    private static final String[] ANNOTATIONS = {
        WebService.class.getName(), WebServiceProvider.class.getName()
    };

    @Override
    public String[] interestedAnnotations() {
        // A copy, so callers cannot change the shared array.
        return ANNOTATIONS.clone();
    }

    /**
     * The endpoint classes among the classes the searcher found; empty before the search.
     */
    public Set<Class<?>> getEndpoints() {
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        // Null before the search; the result is then empty.
        if (getSatisfactoryClasses() != null) {
            for (Class<?> c : getSatisfactoryClasses()) {
                if (isEndpoint(c))
                    result.add(c);
            }
        }
        return result;
    }

    public static boolean isEndpoint(Class<?> c) {
        int mod = c.getModifiers();
        // The runtime must instantiate the class, so interfaces, abstract and non-public classes
        // are never endpoints even when annotated.
        if (c.isInterface() || Modifier.isAbstract(mod) || !Modifier.isPublic(mod))
            return false;
        return c.isAnnotationPresent(WebService.class) || c.isAnnotationPresent(WebServiceProvider.class);
    }

    /**
     * Scans a class directory without a searcher: class files naming one of the annotations are
     * loaded with the given loader and kept when they are endpoints.
     */
    public static Set<Class<?>> findEndpoints(File classesDir, ClassLoader loader) {
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        // A missing directory or a plain file gives an empty set.
        if (classesDir != null && classesDir.isDirectory())
            scan(classesDir, "", loader, result);
        return result;
    }

    private static void scan(File dir, String pkg, ClassLoader loader, Set<Class<?>> result) {
        File[] files = dir.listFiles();
        // Null on an I/O error; that directory is skipped.
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                // Directory names build the package: a/b/C.class under the root gives a.b.C.
                scan(f, pkg + name + ".", loader, result);
            } else if (name.endsWith(".class") && mentionsAnnotation(f)) {
                // 6 is the length of ".class".
                String className = pkg + name.substring(0, name.length() - 6);
                try {
                    Class<?> c = Class.forName(className, false, loader);
                    if (isEndpoint(c))
                        result.add(c);
                } catch (Throwable t) {
                    // a class that does not load is no endpoint
                }
            }
        }
    }

    private static boolean mentionsAnnotation(File f) {
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole class file is read into memory before searching.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            // constant pool strings of class files are (modified) UTF-8; the descriptors are ASCII
            String s = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            for (String a : ANNOTATIONS) {
                // javax.jws.WebService is searched as "Ljavax/jws/WebService;". A match is only a
                // prefilter; isEndpoint decides after loading.
                if (s.contains('L' + a.replace('.', '/') + ';'))
                    return true;
            }
            return false;
        } catch (IOException e) {
            // An unreadable file counts as naming no annotation.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
