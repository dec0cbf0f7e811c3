/*
 * Resolves web module resources by asking a loader over the base URL first, then, in order, one
 * loader per library JAR or directory that has META-INF/resources. The JAR URLs and loaders are
 * volatile lists replaced as a whole by the synchronized open and close steps, so lookups run
 * unlocked against a snapshot. closeJars releases the cached JAR handles through JarFileFactory
 * and sets the closed flag; openJars clears it.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.FileUtil;
import com.fensalor.util.JarFileFactory;
import com.fensalor.util.resource.Resource;
import com.fensalor.util.resource.ResourceLoader;
import com.fensalor.util.resource.ResourceLoaderImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

/**
 * The resources of a web module: its document root first, then META-INF/resources of the JARs
 * in WEB-INF/lib (Servlet 3.0). The JAR handles are closed when the module stops and opened
 * again when it starts.
 */
public class MainResourceLoader implements ResourceLoader {
    private static final String JAR_RESOURCES = "META-INF/resources/";

    private final ResourceLoader main;
    /**
     * Holds only the JARs that had entries under the prefix, since only those get loaders and
     * handles to close.
     */
    private volatile List<URL> jarURLs = Collections.emptyList();
    private volatile List<ResourceLoader> jarLoaders = Collections.emptyList();
    private volatile boolean closed;

    public MainResourceLoader(WebModule webapp, URL baseURL) {
        main = new ResourceLoaderImpl(baseURL);
        openJars(webapp);
    }

    public Resource getResource(String path) throws MalformedURLException {
        Resource res = main.getResource(path);
        if (res != null && res.exists()) {
            return res;
        }
        for (ResourceLoader loader : jarLoaders) {
            Resource r = loader.getResource(path);
            if (r != null && r.exists()) {
                return r;
            }
        }
        // When no source has an existing resource, the main loader's own result is returned, which
        // may be null or a resource that does not exist.
        return res;
    }

    public Set<String> getResourcePaths(String path) {
        Set<String> paths = main.getResourcePaths(path);
        if (jarLoaders.isEmpty()) {
            return paths;
        }
        // A TreeSet merges the paths from every source, sorts them and drops duplicates; if
        // nothing was found at all, the main result, possibly null, is returned unchanged.
        Set<String> all = new TreeSet<String>();
        if (paths != null) {
            all.addAll(paths);
        }
        for (ResourceLoader loader : jarLoaders) {
            Set<String> p = loader.getResourcePaths(path);
            if (p != null) {
                all.addAll(p);
            }
        }
        return all.isEmpty() ? paths : Collections.unmodifiableSet(all);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes before reopening so handles of JARs no longer on the class path are released;
     * synchronized so two reloads cannot interleave.
     */
    public synchronized void reloadJars(WebModule webapp) {
        closeJars(webapp);
        openJars(webapp);
    }

    public synchronized void closeJars(WebModule webapp) {
        for (URL url : jarURLs) {
            JarFileFactory.getFactory().closeJarFile(url);
        }
        jarURLs = Collections.emptyList();
        jarLoaders = Collections.emptyList();
        closed = true;
    }

    private synchronized void openJars(WebModule webapp) {
        List<URL> urls = new ArrayList<URL>();
        List<ResourceLoader> loaders = new ArrayList<ResourceLoader>();
        ServletClassLoader cl = webapp.getClassLoader();
        // The JAR list comes from the module's class loader; without one, only the document root
        // is searched.
        File[] files = cl == null ? null : cl.getJarFiles();
        if (files != null) {
            for (File file : files) {
                // A directory is checked on disk for the folder and gets a loader over its file
                // URL, but no JAR handle to close later.
                if (file.isDirectory()) {
                    if (new File(file, JAR_RESOURCES).isDirectory()) {
                        loaders.add(new ResourceLoaderImpl(FileUtil.getFileURL(file), JAR_RESOURCES));
                    }
                    continue;
                }
                try {
                    // The archive is opened only to scan entry names and is closed at once; reads
                    // go later through the JAR URL.
                    JarFile jar = new JarFile(file);
                    boolean has;
                    try {
                        has = jar.stream().anyMatch(e -> e.getName().startsWith(JAR_RESOURCES));
                    } finally {
                        jar.close();
                    }
                    if (has) {
                        URL url = FileUtil.getJarURL(file);
                        urls.add(url);
                        loaders.add(new ResourceLoaderImpl(url, JAR_RESOURCES));
                    }
                } catch (Exception ex) {
                    // not a readable archive: it has no resources
                }
            }
        }
        jarURLs = urls;
        jarLoaders = loaders;
        closed = false;
    }
}
