package com.fensalor.security.sso;

import com.fensalor.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.FactoryConfigurationError;

/**
 * Defines a factory API that enables applications to obtain
 * AuthCentralHandlers.
 */
public abstract class AuthCentralFactory {
    /**
     * Not volatile; written under LOCK in getInstance and read there without it.
     */
    private static AuthCentralFactory instance;
    private static Logger log = Logger.getLogger("AuthCentralFactory");

    private static final Object LOCK = new Object();

    /**
     * The default property name
     */
    private static final String FACTORYID =
        "com.fensalor.security.sso.AuthCentralFactory";

    /**
     * Obtain the AuthCentralFactory, locating it on first use.
     */
    public static AuthCentralFactory getInstance() {
        // The null check sits outside the lock and is not repeated inside it, so two threads
        // racing on first use can each run findFactory and the later assignment wins.
        if(instance==null) synchronized(LOCK) { instance = findFactory(); }
        return instance;
    }

    /** 
     * Creates a new AuthCentralHandler.
     * @return  new instance of AuthCentralHandler
     */
    public abstract AuthCentralHandler newAuthCentralHandler();

    /**
     * Locates the factory implementation, first through the system property,
     * then through the jar service provider file.
     */
    private static AuthCentralFactory findFactory() {
        // The context class loader is preferred so a factory packaged with the calling application
        // can be found; the loader of this class is used only when the thread has none.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) classLoader = AuthCentralFactory.class.getClassLoader();

        // Use the system property first
        String systemProp = System.getProperty(FACTORYID);
        // The system property wins over any service file, and its class may fall back to this
        // class's loader.
        if(systemProp != null) {
            log.debug("found system property, value=" + systemProp);
            return newInstance(systemProp, classLoader, true);
        }

        AuthCentralFactory provider = findJarServiceProvider();
        if (provider != null) {
            return provider;
        }
        // Failing to find a provider is fatal rather than returning null, so getInstance never
        // hands back null.
        throw new FactoryConfigurationError
            ("Not found any configuration for Authentication Central Factory");
    }

    /**
     * Locate through jar service methodology the Provider implementation that 
     * resides as a file in a jar file within the classpath, under
     * META-INF/services/ named after FACTORYID
     */
    private static AuthCentralFactory findJarServiceProvider() {
        final String serviceId = "META-INF/services/" + FACTORYID;

        // First try the Context ClassLoader
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = null;

        // Each loader is asked at most once; the loader that yielded the stream is the one later
        // used to load the named class.
        if (classLoader != null) {
            is = classLoader.getResourceAsStream(serviceId);

            if (is == null) {
                // No provider found
                // try to use the ClassLoader that loaded this class as a last resort
                classLoader = AuthCentralFactory.class.getClassLoader();
                is = classLoader.getResourceAsStream(serviceId);
            }
        } else {
            classLoader = AuthCentralFactory.class.getClassLoader();
            is = classLoader.getResourceAsStream(serviceId);
        }

        // If we can't find anything, return null
        if (is == null)
            return null;

        log.debug(
               "found jar resource=" + serviceId + " using ClassLoader: " + classLoader);

        // Read the service provider name in UTF-8 as specified in
        // the jar spec
        BufferedReader rd;
        // UTF-8 is always present on a Java platform, so the platform-default reader is only a
        // formal fallback.
        try {
            rd = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            rd = new BufferedReader(new InputStreamReader(is));
        }

        String factoryClassName = null;
        // Only the first line is read, so a provider name must sit on line one with no leading
        // comment or blank line.
        try {
            factoryClassName = rd.readLine();
        } catch (IOException x) {
            // A read error is treated as no provider, which makes findFactory report no
            // configuration at all.
            return null;
        } finally {
            try {
                rd.close();
            } catch (IOException exc) {
				// ignore
            }
        }

        // An empty first line counts as no provider; surrounding whitespace is not trimmed and
        // becomes part of the class name.
        if (factoryClassName != null && !"".equals(factoryClassName)) {
            log.debug("found in resource, value="
                               + factoryClassName);

            // Note: here we do not fall back to another ClassLoader.
            return newInstance(factoryClassName, classLoader, false);
        }

        // No provider found
        return null;
    }

    /**
     * Create an instance of a class using the specified ClassLoader
     */
    private static AuthCentralFactory newInstance(String className, ClassLoader cl,
                                                  boolean doFallback)
        {
            // Every failure is rethrown as FactoryConfigurationError, so callers see one error
            // type whatever went wrong.
            try {
                Class providerClass;
                if (cl == null) {
                    // No ClassLoader given: fall back to Class.forName
                    providerClass = Class.forName(className);
                }
                else {
                    try {
                        providerClass = cl.loadClass(className);
                    } catch (ClassNotFoundException x) {
                        // Only the system-property path retries with this class's loader; a
                        // service-file class must be visible to the loader that found the file.
                        if (doFallback) {
                            // Fall back to current classloader
                            cl = AuthCentralFactory.class.getClassLoader();
                            providerClass = cl.loadClass(className);
                        } else {
                            throw x;
                        }
                    }
                }

                // Needs a public no-argument constructor; a class that is not an
                // AuthCentralFactory fails at the cast and surfaces as "could not be
                // instantiated".
                Object instance = providerClass.newInstance();
                log.debug("created new instance of " + providerClass +
                                   " using ClassLoader: " + cl);
                return (AuthCentralFactory)instance;
            } catch (ClassNotFoundException x) {
                throw new FactoryConfigurationError(
                                                    x, "Provider " + className + " not found");
            } catch (Exception x) {
                throw new FactoryConfigurationError(
                                                    x, "Provider " + className + " could not be instantiated: " + x);
            }
        }
}
