/*
 * Builds one shared URLClassLoader over the jar files in a SIP library directory, then loads fixed
 * SIP implementation classes through it and instantiates them. The service and connector are built
 * with no-arg constructors, while the web container, session manager and session are built through
 * constructors found by exact parameter types. Loaded Class objects are cached by name in a static
 * map. initClassLoader must be called before any load method; otherwise loadClass throws
 * IllegalAccessError.
 */
package com.fensalor.web.sip;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.server.Config;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.session.SessionImpl;
import com.fensalor.web.session.SessionManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SipResourceLoader {
    /**
     * These fully qualified names are resolved only through the custom loader, so the classes must
     * be in the scanned jars or in the parent loader.
     */
    private static final String SIP_STANDARD_SERVICE_CLASS = "org.mobicents.servlet.sip.fensalor.SipStandardService";

    private static final String SIP_STANDARD_CONNECTOR_SERVICE_CLASS = "org.mobicents.servlet.sip.fensalor.SipConnectorStandardService";

    private static final String SIP_WEB_CONTAINER_CLASS = "org.mobicents.servlet.sip.fensalor.SipWebContainer";

    private static final String SIP_SESSION_MANAGER_CLASS = "org.mobicents.servlet.sip.fensalor.session.SipSessionManager";

    private static final String SIP_SESSION_CLASS = "org.mobicents.servlet.sip.fensalor.session.SipSession";

    /**
     * Relative to the home directory; on Unix this is "lib/sip".
     */
    private static final String SIP_LIB_PATH = "lib" + File.separatorChar + "sip";

    private static ClassLoader classloader;

    /**
     * Shared across threads, and entries stay for the life of the class.
     */
    private static ConcurrentHashMap<String, Class<?>> cachedClasses = new ConcurrentHashMap();

    public static void initClassLoader(String sipLibPath, ClassLoader parent) {

        if (null == sipLibPath) {
            // A null path defaults to the home directory plus lib/sip, for example home "/opt/app"
            // gives "/opt/app/lib/sip".
            sipLibPath = Config.getFensalorHome() + File.separatorChar + SIP_LIB_PATH;
        }

        File sipLibFile = new File(sipLibPath);

        if (!sipLibFile.exists() || !sipLibFile.isDirectory()) {
            // Thrown as an Error, not an exception, so callers catching Exception do not intercept
            // it.
            throw new IllegalAccessError("could not load sip lib in " + sipLibPath);
        }

        List<URL> jarList = new ArrayList<URL>();

        File[] files = sipLibFile.listFiles();
        try {

            // Scans the top level and exactly one level of subdirectories. For example,
            // lib/sip/a.jar and lib/sip/ext/b.jar are included, but lib/sip/ext/x/c.jar is not.
            // The ".jar" check is case-sensitive, so "A.JAR" is skipped.
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    jarList.add(file.toURI().toURL());
                } else if (file.isDirectory()) {
                    File[] fs = file.listFiles();
                    for (File f : fs) {
                        if (f.isFile() && f.getName().endsWith(".jar")) {
                            jarList.add(f.toURI().toURL());
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            // The catch sits outside the loop, so one bad URL ends the scan and the loader is
            // built from the jars gathered so far.
            e.printStackTrace();
        }

        URL[] urls = new URL[jarList.size()];

        // With standard URLClassLoader delegation the parent is asked first. Calling this method
        // again replaces the loader, but Class objects already cached from the previous loader
        // stay in the map.
        classloader = new URLClassLoader(jarList.toArray(urls), parent);

    }

    public static ISipConnectorStandardService loadSipConnector() throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {

        Class<?> clazz = loadClass(SIP_STANDARD_CONNECTOR_SERVICE_CLASS);

        // newInstance needs an accessible no-arg constructor, and the cast throws
        // ClassCastException if the class does not implement the interface.
        return (ISipConnectorStandardService) clazz.newInstance();
    }

    public static ISipStandardService loadSipService() throws InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        Class<?> clazz = loadClass(SIP_STANDARD_SERVICE_CLASS);

        return (ISipStandardService) clazz.newInstance();
    }

    public static WebContainer loadSipWebContainer(VirtualHost host, String contextRoot, WebModule webModule) throws Exception {
        Class<?> clazz = loadClass(SIP_WEB_CONTAINER_CLASS);

        // getConstructor finds only public constructors whose parameter types match exactly; a
        // subclass type in the signature would not match.
        Constructor constructor = clazz.getConstructor(VirtualHost.class, String.class, WebModule.class);
        constructor.setAccessible(true);
        return (WebContainer) constructor.newInstance(host, contextRoot, webModule);
    }

    public static SessionManager loadSipSessionManager(SessionManager sessionManager) throws Exception {
        Class<?> clazz = loadClass(SIP_SESSION_MANAGER_CLASS);

        // The wrapped SessionManager is passed as the single constructor argument, so the loaded
        // class must declare a public constructor taking exactly SessionManager.
        Constructor constructor = clazz.getConstructor(SessionManager.class);
        constructor.setAccessible(true);
        return (SessionManager) constructor.newInstance(sessionManager);
    }

    public static SessionImpl loadSipSession(WebContainer container, String id) throws Exception {
        Class<?> clazz = loadClass(SIP_SESSION_CLASS);
        // Sessions are built from their owning container and an id.
        Constructor constructor = clazz.getConstructor(WebContainer.class, String.class);
        constructor.setAccessible(true);
        return (SessionImpl) constructor.newInstance(container, id);
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        if (null == classloader) {
            throw new IllegalAccessError("classloader is null, please invoke SipLoader.initSipClassLoader()");
        }

        // Two threads can both miss the cache and load the class. putIfAbsent keeps the first
        // entry, and since both calls go through the same loader they get the same Class.
        Class returnCls = cachedClasses.get(className);

        if (returnCls == null) {
            returnCls = classloader.loadClass(className);
            cachedClasses.putIfAbsent(className, returnCls);
            return returnCls;
        }

        return returnCls;
    }

    /**
     * Returns null until initClassLoader has run.
     */
    public static ClassLoader getClassLoader() {
        return classloader;
    }
}
