/*
 * Web module class loader that forwards almost every operation to a delegate that
 * ServletClassLoaderDelegateFactory picks for the module. init must be called before any
 * delegating method, because it creates and initializes the delegate. shouldReload and recreate
 * form the reload cycle: the first reports RELOAD_NONE, RELOAD_ONLY_JSP or RELOAD_ALL, and the
 * second rebuilds the matching loaders and reapplies the stored preferWar flag.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Logger;
import com.fensalor.util.ClassTransformer;
import com.fensalor.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServletClassLoader extends DynamicClassLoader {

    /**
     * Reload levels returned by shouldReload and accepted by recreate.
     */
    public static final int RELOAD_NONE = 0;
    public static final int RELOAD_ONLY_JSP = 1;
    public static final int RELOAD_ALL = 2;

    private Logger logger = Logger.getLogger(ServletClassLoader.class.getSimpleName());

    private IServletClassLoaderDelegate delegate;
    private String contextRoot;
    /**
     * Kept so recreate can reapply it to the loaders the delegate builds anew.
     */
    private boolean preferWar = true;
    /**
     * Parent given to the constructor, or null; it is passed on to the delegate in init.
     */
    private ClassLoader innerParent = null;

    /**
     * Construct a new ServletClassLoader with null parent loader.
     */
    public ServletClassLoader() {
        super(null);
    }

    public ServletClassLoader(ClassLoader parent) {
        super(parent);
        innerParent = parent;
    }

    public void init(WebModule webapp, URL baseURL) throws IOException {
        // The context root is taken from the module only when no parent loader was given.
        if (innerParent == null)
            contextRoot = webapp.getServerContextRoot();
        delegate = ServletClassLoaderDelegateFactory.createDelegate(webapp);
        delegate.initialize(this, innerParent, webapp, baseURL);
    }

    @Override
    public void addURL(URL url) {
        delegate.addURL(url);
    }

    @Override
    public void addFile(File file) {
        delegate.addFile(file);
    }

    @Override
    public Class<?> addClass(String name, byte[] b) {
        return delegate.addClass(name, b);
    }

    @Override
    public Class<?> addClass(String name, byte[] b, ProtectionDomain pd) {
        return delegate.addClass(name, b, pd);
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public String getClassPath() {
        return delegate.getClassPath();
    }

    public File[] getJarFiles() {
        return delegate.getJarFiles();
    }

    /**
     * 先查找已加载的类，否则交给delegate加载
     * */
    @Override
    public Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {

        try {
            // A class already recorded for this loader is returned without asking the delegate.
            Class<?> loadedClass = findLoadedClass(name);
            if(loadedClass != null) {
                return loadedClass;
            }
            loadedClass = delegate.loadClass(name, resolve);
            return loadedClass;
        } catch(ClassNotFoundException e) {
            throw e;
        }

    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    public URL getResource(String name) {
        return delegate.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return delegate.getResources(name);
    }

    public synchronized int shouldReload() {
        // The check runs on a new single-thread executor for each call, so that it can be timed.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Integer> future = executorService.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return delegate.shouldReload();
            }
        });
        int shouldReload = RELOAD_NONE;
        try {
            // Waits up to 3 seconds. An interrupt restores the thread's interrupt flag and a
            // failed check is logged; both return RELOAD_NONE.
            shouldReload = future.get(3, TimeUnit.SECONDS).intValue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.error("error happen when checking reload", e);
        } catch (TimeoutException e) {
            logger.warning("Check reload spend too much time!!! You should disable reloadable by setting ServletReloadCheckInterval to -1 in fensalor.conf WebService");
            try {
                // After the timeout warning, the caller still waits without limit for the real
                // answer.
                shouldReload = future.get().intValue();
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e1) {
                logger.error("error happen when checking reload", e1);
            }
        } finally {
            // Shutting down the executor lets its worker thread end once the task finishes.
            executorService.shutdown();
        }
        return shouldReload;
    }

    public boolean isLoadedClass(Class<?> c) {
        return delegate.isLoadedClass(c);
    }

    public ReloadableClassLoader getJspClassLoader() {
        return delegate.getJspLoader();
    }

    /**
     * Shares this instance's lock with shouldReload and addTransformer, so a rebuild never
     * overlaps a check. preferWar is pushed again so the newly built loaders get the stored
     * setting.
     */
    public synchronized void recreate(int option) {
        delegate.recreate(option);
        delegate.setPreferWar(preferWar);
    }

    public void invalidate() {
        delegate.invalidate();
    }

    public void setPreferWar(boolean preferWar) {
        this.preferWar = preferWar;
        delegate.setPreferWar(preferWar);
    }

    @Override
    public void setId(String id) {
        delegate.setId(id);
    }

    public IServletClassLoaderDelegate getDelegate() {
        return delegate;
    }

    @Override
    public Package getPackage(String name) {
        return delegate.getPackage(name);
    }

    @Override
    public URL[] getURLs() {
        return delegate.getURLs();
    }

    @Override
    public void exit() {
        delegate.exit();
    }

    @Override
    public synchronized void addTransformer(ClassTransformer xformer) {
        delegate.addTransformer(xformer);
    }

    public boolean isValid() {
        return delegate.isValid();
    }
}
