/*
 * Extends a URL-based class loader so that directories, JAR files and raw class bytes can be added
 * after construction, and routes lookups of non-class resources through three caches. addURL
 * appends only URLs not already present and then clears the getResources cache. findResource keeps
 * single URLs per name, and getResourceAsStream keeps resource contents in a size-bounded cache.
 * Class bytes given to addClass pass through the registered transformers in registration order
 * before being defined. The transformer list is guarded by this loader's monitor.
 */
package com.fensalor.util;

import com.fensalor.server.VMOptions;
import com.fensalor.util.resource.CachedResource;
import com.fensalor.util.resource.ResourceCache;
import com.fensalor.util.resource.ResourceLoaderImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class-loader that enables dynamic addition of directories and JAR files to the class-path.
 */
public class DynamicClassLoader extends UCPClassLoader implements ClassLoaderCache {
    /**
     * The size option is scaled by 1024 as a long, so a large value cannot overflow int, and the
     * interval option by 1000; for example, 512 and 60 give 524288 and 60000.
     */
    private ResourceCache resourceCache = new ResourceCache(VMOptions.getClassLoaderResourceCacheSize() * 1024L,
            VMOptions.getClassLoaderResourceCacheCheckInterval() * 1000);
	/**
	 * Holds the first URL findResource returned for a non-class name. Only hits are stored, so a
	 * missing name is searched again on each call, and addURL does not clear this map.
	 */
	private Map<String, URL> resourceURLCache = new ConcurrentHashMap<String, URL>();
	/**
	 * Caches getResources results by normalized name. An empty list is stored too, so a name that
	 * was once missing stays missing until a new URL is added.
	 */
	private Map<String, List<URL>> resourcesURLCache = new ConcurrentHashMap<String, List<URL>>();
    /**
     * Stays null until the first addTransformer call.
     */
    private ArrayList<ClassTransformer> transformers = null;
    private boolean isAppClassLoader;
    protected String id;
    
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	
	public boolean isAppClassLoader() {
		return isAppClassLoader;
	}
	
	public void setAppClassLoader(boolean isAppClassLoader) {
		this.isAppClassLoader = isAppClassLoader;
	}

    /**
     * Shared by all instances. It supplies a JarURLStreamHandler for the jar protocol and returns
     * null for any other protocol, which lets the default handler be used.
     */
    private static URLStreamHandlerFactory factory = new URLStreamHandlerFactory() {
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (protocol.equalsIgnoreCase("jar"))
                    return new JarURLStreamHandler();
                else
                    return null;
            }
        };

    /**
     * Reads the thread context loader inside doPrivileged so the read works under a security
     * manager, and falls back to the system loader when the context loader is null.
     */
    private static ClassLoader getContextClassLoader() {
        ClassLoader cl = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                    public ClassLoader run() {
                        return Thread.currentThread().getContextClassLoader();
                    } });
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }

        return cl;
    }

    public DynamicClassLoader(ClassLoader parent) {
        // A null parent means the context loader, not the bootstrap loader.
        super(new URL[0], (parent != null) ? parent : getContextClassLoader(), factory);
    }

    public DynamicClassLoader() {
        this(null);
    }

    public void addFile(File f) {
        addURL(FileUtil.getFileURL(f));
    }

    /**
     * Synchronized so the duplicate check and the append happen as one step. A URL equal to one
     * already on the path is ignored and leaves the caches untouched.
     */
    public synchronized void addURL(URL url) {
        URL[] urls = super.getURLs();
        for (int i = 0; i < urls.length; i++) {
            if (urls[i].equals(url))
                return;
        }
        super.addURL(url);
        // A new entry can add matches to any cached getResources list, including a cached empty
        // one, so that whole cache is dropped.
        resourcesURLCache.clear();
    }

    public Class<?> addClass(String className, byte[] b) {
        return addClass(className, b, null);
    }

    /**
     * If a class of that name can already be loaded, that class is returned and the given bytes
     * are ignored. When a security manager is installed, defining new bytes requires the
     * defineDynamicClass permission.
     */
    public Class<?> addClass(String className, byte[] b, ProtectionDomain pd) {
        try {
            return super.loadClass(className);
        } catch (ClassNotFoundException cnfe) {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(new RuntimePermission("defineDynamicClass"));
            }
            b = transformClass(className, b, pd);
            return defineClass(className, b, 0, b.length, pd);
        }
    }

    public synchronized void addTransformer(ClassTransformer xformer) {
        if (transformers == null)
            transformers = new ArrayList<ClassTransformer>(1);
        transformers.add(xformer);
    }

    /**
     * Adapts an instrumentation transformer. Its checked IllegalClassFormatException is rethrown
     * as a ClassFormatError, with the original exception as the cause.
     */
    public void addTransformer(final ClassFileTransformer transformer) {
        ClassTransformer wrapper = new ClassTransformer() {
                public byte[] transform(ClassLoader loader, String className,
                                        Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain,
                                        byte[] classfileBuffer) {
                    try {
                        return transformer.transform(loader, className, classBeingRedefined, protectionDomain,
                                classfileBuffer);
                    } catch (IllegalClassFormatException ex) {
                        ClassFormatError ex2 = new ClassFormatError(ex.getMessage());
                        ex2.initCause(ex);
                        throw ex2;
                    }
                }
            };

        addTransformer(wrapper);
    }

    /**
     * Copies the list under the monitor and runs the copy without the lock, so other threads can
     * add transformers meanwhile; those additions apply from the next class. Each transformer gets
     * the internal name (a.b.C becomes a/b/C), a null class-being-redefined and the output of the
     * previous transformer. A null result keeps the current bytes.
     */
    protected byte[] transformClass(String className, byte[] b, ProtectionDomain pd) {
        ArrayList<ClassTransformer> xformers = null;
        synchronized (this) {
            if (transformers != null)
                xformers = (ArrayList<ClassTransformer>)transformers.clone();
        }
        if (xformers != null) {
            String internalClassName = className.replace('.', '/');
            for (ClassTransformer xformer : xformers) {
                byte[] b2 = xformer.transform(this, internalClassName, null, pd, b);
                if (b2 != null)
                    b = b2;
            }
        }
        return b;
    }

    /**
     * The new loader shares the URLs and the parent only. Transformers, caches, id and the
     * app-loader flag start fresh.
     */
    public DynamicClassLoader copy() {
        return new DynamicClassLoader(getURLs(), getParent());
    }

    protected DynamicClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent, factory);
    }

    public Package getPackage(String name) {
        return super.getPackage(name);
    }

    public void exit() {
        if (!"false".equals(System.getProperty("com.fensalor.jdbcDriver.clean"))) {
            cleanJdbcDrivers();
        }
    }

    /**
     * If this loader has not yet loaded the cleaner class, it defines the class from its own
     * .class resource, then reflectively calls the no-argument clean method. Any failure is
     * printed and swallowed.
     */
    private void cleanJdbcDrivers() {
        String className = "com.fensalor.util.JdbcDriverCleaner";
        Class<?> cleanerClass = findLoadedClass(className);
        InputStream is = getResourceAsStream("com/fensalor/util/JdbcDriverCleaner.class");

        // The buffer doubles whenever it fills. A 3000-byte class fills 2048 bytes, grows to 4096
        // and ends with offset 3000, which becomes the define length.
        byte[] classBytes = new byte[2048];
        int offset = 0;
        Object cleaner = null;
        try {
            if (null == cleanerClass) {
                for (int read = is.read(classBytes, offset, classBytes.length - offset); read > -1;
                     read = is.read(classBytes, offset, classBytes.length - offset)) {
                    offset += read;
                    if (offset == classBytes.length) {
                        byte[] tmp = new byte[classBytes.length * 2];
                        System.arraycopy(classBytes, 0, tmp, 0, classBytes.length);
                        classBytes = tmp;
                    }
                }

                // Uses this class's protection domain, so the cleaner gets the same permissions as
                // the loader code.
                cleanerClass = defineClass(className, classBytes, 0, offset, getClass().getProtectionDomain());
            }
            cleaner = cleanerClass.newInstance();
            cleanerClass.getMethod("clean").invoke(cleaner);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            cleaner = null;
            cleanerClass = null;
        }
    }
    
    @Override
    public URL findResource(final String name) {
    	// Class files skip the URL cache.
    	if(name.endsWith(".class")) {
    		return super.findResource(name);
    	} else {
    		URL url = resourceURLCache.get(name);
        	if(url != null) {
        		return url;
        	}
        	
        	url = super.findResource(name);
        	
        	if(url != null) {
        		resourceURLCache.put(name, url);
        	}
        	
        	return url;
    	}
    }

    public InputStream getResourceAsStream(String name) {
        // ".class" and ".dat" resources bypass the resource cache
        name = FileUtil.normalize(name);
        if (name.endsWith(".class") || name.endsWith(".dat")) {
            return super.getResourceAsStream(name);
        }
        // On a cache miss, the URL is split into a base and the name, and the resource is reloaded
        // relative to that base so it can be cached. For example, jar:file:/a.jar!/conf/x.xml with
        // the name conf/x.xml gives the base jar:file:/a.jar!/ and the name /conf/x.xml.
        CachedResource cached_res = resourceCache.retrieve(name);
        if (cached_res != null) {
            return cached_res.getInputStream();
        }
        URL url = getResource(name);
        if (url == null) {
            return null;
        }
        String urlstr = url.toString();
        if (urlstr.equals("")) {
            return null;
        }
        String normalizeName = FileUtil.normalize(name);
        if(!normalizeName.startsWith("/")) {
        	normalizeName = "/" + normalizeName;
        }
        try {
            String base = "/";
            int position = urlstr.lastIndexOf(normalizeName);
            // If the name does not occur in the URL text, the stream is opened directly and
            // nothing is cached.
            if (position < 0) {
                return url.openStream();
            }
            base = urlstr.substring(0, position + 1);
            URL baseURL = null;
            // Jar bases are built with the factory's handler, the same one this loader's own URLs
            // use.
            if (url.getProtocol().equals("jar")) {
            	URLStreamHandler urlStreamHandler = factory.createURLStreamHandler("jar");
                baseURL = new URL(null, base, urlStreamHandler);
            } else {
                baseURL = new URL(base);
            }
            ResourceLoaderImpl resourceLoader = new ResourceLoaderImpl(baseURL);
            com.fensalor.util.resource.Resource res = resourceLoader.getResource(normalizeName);
            if (!res.exists()) {
                return null;
            }
            cached_res = resourceCache.store(name, res);
            // A null from store means nothing was kept, so the stream comes from the resource
            // directly.
            if (cached_res != null) {
                return cached_res.getInputStream();
            }
            return res.getInputStream();
        } catch (Exception e1) {
            // On any failure, the trace is printed only in debug mode. The superclass lookup is
            // then tried unless a system property set to true disables it.
            if (VMOptions.getDebug()) {
                e1.printStackTrace();
            }
            if (Boolean.getBoolean("fensalor.loader.searchStream.useSuper.disabled")) {
                return null;
            }
            return super.getResourceAsStream(name);
        }
    }

    /**
     * Returns an enumeration of <code>URL</code> for the resource, cached by its normalized name.
     *
     * @param name the name of the resource to search for
     * @return an enumeration of <code>URL</code> for the resource
     * @throws IOException if an I/O error occurs
     */
    public Enumeration<URL> getResources(final String name) throws IOException {
    	
    	List<URL> resourceURLs = null;
    	String name0 = FileUtil.normalize(name);
    	resourceURLs = resourcesURLCache.get(name0);
    	// Each list is built once per normalized name and shared by later calls. Every call gets a
    	// new enumeration over that list.
    	if(resourceURLs == null) {
    		resourceURLs = new ArrayList<URL>();
    		Enumeration<URL> resources = super.getResources(name0);
    		if (resources != null) {
    			while (resources.hasMoreElements()) {
    				resourceURLs.add(resources.nextElement());
    			}
    		}
    		resourcesURLCache.put(name0, resourceURLs);
    	}
        return Collections.enumeration(resourceURLs);
    }

    /**
     * Delegates only to a parent that also implements ClassLoaderCache. Otherwise, including when
     * the parent is null, it returns null and does not search this loader.
     */
    public Class<?> searchInLocalCache(String name) {
        Class<?> c = null;
        ClassLoader parent = getParent();
        if (parent != null && parent instanceof ClassLoaderCache) {
            c = ((ClassLoaderCache)parent).searchInLocalCache(name);
        }

        return c;
    }
}
