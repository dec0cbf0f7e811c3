package com.fensalor.web.container;

import com.fensalor.server.VMOptions;
import com.fensalor.util.ClassLoaderCache;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.UCPClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The class loader used by component loading classes.
 */
public class ReloadableClassLoader extends DynamicClassLoader {
    private String contextRoot;
    private Map<String, Class<?>> classCache = new ConcurrentHashMap<String, Class<?>>();

    // mapping between File and FileCacheEntry
    private Map<File, FileCacheEntry> fileCache = new ConcurrentHashMap<File, FileCacheEntry>();

    /**
     * A name whose failure count passes this value fails at once, without a search.
     */
    private static final int NOT_FOUND_CACHE_THRESHOLD = //
            VMOptions.getServletClassLoaderNotFoundCacheThresold();
    // names that could not be found, bounded to the most recent 1000 entries
    protected Map<String, String> notFoundCache = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Drops the oldest entry once there are more than 1000, so the map holds at most 1000
            // names.
            return size() > 1000;
        }
    });
    // the counter of loadClass throwing ClassNotFoundException per class name
    private ConcurrentHashMap<String, AtomicInteger> counterNotFoundCache = new ConcurrentHashMap<String, AtomicInteger>();

    private volatile boolean valid = true;
    private boolean shouldReload = false;
    private boolean preferWar = true;

    // Entry of fileCache.
    private static class FileCacheEntry {
        File origin; // the cached file
        long lastModified; // the last modified time of this file

        public FileCacheEntry(File origin, long lastModified) {
            this.origin = origin;
            this.lastModified = lastModified;
        }
    }

    // Creates an empty class loader.
    ReloadableClassLoader(String contextRoot, String classloaderId) {
        super();
        this.contextRoot = contextRoot;
        this.id = classloaderId;
    }

    // Creates a class loader from a parent class loader.
    ReloadableClassLoader(String contextRoot, String classloaderId, ClassLoader parent) {
        super(parent);
        this.contextRoot = contextRoot;
        this.id = classloaderId;
        // Passes the id on to a DynamicClassLoader parent, but not to another
        // ReloadableClassLoader, which keeps its own id.
        if ((!(parent instanceof ReloadableClassLoader)) && (parent instanceof DynamicClassLoader))
            ((DynamicClassLoader) parent).setId(classloaderId);
    }

    // Creates a class loader from the paths and a parent class loader.
    ReloadableClassLoader(String contextRoot, String classloaderId, URL[] urls, ClassLoader parent) {
        super(urls, parent);
        this.contextRoot = contextRoot;
        this.id = classloaderId;
        if ((!(parent instanceof ReloadableClassLoader)) && (parent instanceof DynamicClassLoader))
            ((DynamicClassLoader) parent).setId(classloaderId);
    }

    /**
     * Returns the context root of this class loader.
     */
    public String getContextRoot() {
        return contextRoot;
    }

    /**
     * Returns the class path built from the file URLs of this loader and its parents.
     */
    public String getClassPath() {
        StringBuffer cp = new StringBuffer();

        // Goes up the whole parent chain, so the nearest loader's entries come first; each entry
        // starts with a separator.
        for (ClassLoader cl = this; cl != null; cl = cl.getParent()) {
            URL[] urls = null;
            if (cl instanceof UCPClassLoader)
                urls = ((UCPClassLoader) cl).getURLs();
            else if (cl instanceof URLClassLoader)
                urls = ((URLClassLoader) cl).getURLs();

            if (urls != null) {
                for (URL url : urls) {
                    if (url.getProtocol().equals("file")) {
                        cp.append(File.pathSeparator);
                        cp.append(new File(url.getFile()).getAbsolutePath());
                    }
                }
            }
        }
        // append the boot class path
        String boot = System.getProperty("sun.boot.class.path");
        if (boot != null) {
            cp.append(File.pathSeparator).append(boot);
        }
        return cp.toString();
    }

    /**
     * Loads the named class, returning a Class object.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = searchInLocalCache(name);
        if (c == null) {
            AtomicInteger counter = counterNotFoundCache.get(name);
            // check the count of not found
            if (counter != null && counter.get() > NOT_FOUND_CACHE_THRESHOLD)
                throw new ClassNotFoundException(name);
            synchronized (this) {
                // Checked again under the lock, because another thread may have loaded the class
                // since the cache lookup.
                c = overrideableFindLoadedClass(name);
                if (c == null) {
                    try {
                        c = loadClassInternal(name, resolve);
                    } catch (ClassNotFoundException e) {
                        // remember the name that could not be found
                        this.notFoundCache.put(name, name);
                        //update the count of not found
                        if (counter != null)
                            counter.incrementAndGet();
                        else {
                            counter = new AtomicInteger(1);
                            // Another thread may have added a counter at the same moment;
                            // putIfAbsent keeps one counter per name, and the other thread's count
                            // is added to.
                            AtomicInteger existsCounter = counterNotFoundCache.putIfAbsent(name, counter);
                            if (existsCounter != null) {
                                existsCounter.incrementAndGet();
                                counter = existsCounter;
                            }
                        }
                        throw e;
                    }
                }
            }
        }
        return c;
    }

    private Class<?> loadClassInternal(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = null;
        // The global switch and the include/exclude lists must both allow local-first loading for
        // this name.
        boolean localPreferWar = preferWar && preferWar(name, false);

        if (localPreferWar) {
            try {
                // A local miss is not an error here; the parent is tried next.
                c = findClass(name);
            } catch (ClassNotFoundException e) {
                // delegate to parent
            }
            if (c == null)
                c = getParent().loadClass(name);
            if (resolve)
                resolveClass(c);
        } else {
            c = super.loadClass(name, resolve);
        }

        return c;
    }

    /**
     * Gets class from local cache if exists. Return null if it does not exist in
     * local cache.
     */
    @Override
    public Class<?> searchInLocalCache(String name) {
        // first check the cache for this current loader
        Class<?> c = classCache.get(name);
        if (c != null)
            return c;

        // search the parent cache only if preferWar is off for this name
        boolean localPreferWar = preferWar && preferWar(name, false);

        if (!localPreferWar) {
            ClassLoader parent = getParent();
            if (parent != null && parent instanceof ClassLoaderCache)
                c = ((ClassLoaderCache) parent).searchInLocalCache(name);
        }
        return c;
    }

    /**
     * An overrideable findLoadedClass method.
     */
    protected Class<?> overrideableFindLoadedClass(String name) {
        return findLoadedClass(name);
    }

    /**
     * Finds the resource with the given name.
     */
    @Override
    public URL getResource(String name) {
        URL url = null;
        boolean localPreferWar = preferWar;
        if (preferWar) {
            // search locally first, then the parent, if preferWar is true for this name
            if (preferWar(name, true)) {
                url = findResource(name);
                if (url == null)
                    url = getParent().getResource(name);
            } else
                localPreferWar = false;
        }
        // Either preferWar is off for this loader or the name is excluded, so normal parent-first
        // lookup is used.
        if (!localPreferWar)
            url = super.getResource(name);

        // if cannot find resource, cache the name
        if (url == null)
            notFoundCache.put(name, name);

        return url;
    }

    @Override
    public URL findResource(String name) {
        // A name that failed before is searched only in the file loaders.
        if (notFoundCache.containsKey(name))
            return super.findResourceInFileLoaders(name);
        else
            return super.findResource(name);
    }

    /**
     * Finds the named class.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> c = null;
        // search only the file loaders if name was not found before
        if (notFoundCache.containsKey(name))
            c = super.findClassInFileLoaders(name);
        else
            c = super.findClass(name);

        // cache the class together with its source file
        String filename = name.replace('.', '/').concat(".class");
        // The resource URL gives the source file, so a later change to it can be noticed by
        // shouldReload.
        URL url = findResource(filename);
        // No URL is found, so c is returned without being added to classCache.
        if (url == null)
            return c;
        putToCache(name, c, url);
        return c;
    }

    private void putToCache(String name, Class<?> c, URL url) {
        File file = null;

        // cache the original file and its last modified time
        if (url.getProtocol().equals("file")) {
            String filename = url.getFile().replace('/', File.separatorChar);
            file = new File(filename);
        } else if (url.getProtocol().equals("jar")) {
            String path = url.getFile();
            if (path.startsWith("file:")) {
                // A jar URL has the form "jar:file:/x/y.jar!/p/C.class"; this takes "/x/y.jar",
                // after the 5-char "file:" and before "!/".
                int pos = path.indexOf("!/");
                if (pos != -1) {
                    path = path.substring(5, pos);
                    file = new File(path.replace('/', File.separatorChar));
                }
            }
        }

        classCache.put(name, c);
        // The first time seen for a file is kept, so a later change to that file is still
        // reported.
        if ((file != null) && !fileCache.containsKey(file)) {
            FileCacheEntry fileCacheEntry = new FileCacheEntry(file, file.lastModified());
            fileCache.put(file, fileCacheEntry);
        }
    }

    /**
     * Finds the named class not using class cache.
     */
    protected synchronized Class<?> findClassNoCache(String name) throws ClassNotFoundException {
        return super.findClass(name);
    }

    /**
     * @return true if reload was requested or a cached file has changed
     */
    synchronized boolean shouldReload() {
        if (shouldReload)
            return true;

        // compare the last modified time of all file caches
        for (FileCacheEntry entry : fileCache.values()) {
            // A file that was deleted reports 0 from lastModified, which also counts as a change.
            if (entry.origin != null) {
                long newTime = entry.origin.lastModified();
                if (newTime != entry.lastModified)
                    return true;
            }
        }

        return false;
    }

    /**
     * Marks this loader to be reloaded.
     */
    public void setShouldReload() {
        shouldReload = true;
    }

    /**
     * Check if this loader is valid or not. Once invalidated, this ClassLoader remains unusable.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Mark this classloader as invalid. When invalidated, this ClassLoader remains unusable.
     */
    synchronized void invalidate() {
        // Caches are cleared before the loader is marked invalid.
        exit();
        valid = false;
    }

    /**
     * Update preferWar bit. true: first look in this classloader.
     * false: first search parent.
     */
    public void setPreferWar(boolean preferWar) {
        this.preferWar = preferWar;
    }

    /**
     * @see DynamicClassLoader#setId
     */
    @Override
    public void setId(String id) {
        super.id = id;
        ClassLoader parent = getParent();
        if ((!(parent instanceof ReloadableClassLoader)) && (parent instanceof DynamicClassLoader))
            ((DynamicClassLoader) parent).setId(id);
    }

    /**
     * Compute if preferWar is true/false for the className.
     */
    private static boolean preferWar(String className, boolean resource) {
        int len = 0;
        int len2 = 0;

        for (String pkg : resource ? VMOptions.preferWarResourceInclude() : VMOptions.preferWarInclude()) {
            // Only the first include that matches is used, not the longest.
            if (className.startsWith(pkg)) {
                len = pkg.length();
                break;
            }
        }
        for (String pkg : resource ? VMOptions.preferWarResourceExclude() : VMOptions.preferWarExclude()) {
            if (className.startsWith(pkg)) {
                len2 = pkg.length();
                if (len > len2)
                    return true;
                if (len < len2)
                    return false;
                if (len != 0)
                    throw new IllegalArgumentException("Same package found in preferWar.include and preferWar.exclude: " + pkg);
            }
        }
        return true;
    }

    @Override
    public void exit() {
        super.exit();
        classCache.clear();
        fileCache.clear();
        notFoundCache.clear();
        counterNotFoundCache.clear();
    }
}
