package com.fensalor.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;

/**
 * Keeps the server's Logger wrappers by name and reads handler settings from the properties of
 * the java.util.logging LogManager in use. A property that is missing or does not parse gives the
 * default passed in.
 */
public class LogManager {
    /**
     * The single instance; the constructor is private, so getLogManager is the only way to reach
     * it.
     */
    private static final LogManager manager = new LogManager();

    /**
     * A concurrent map, so lookup and registration need no lock. Keys are the full names of the
     * wrapped java.util.logging loggers.
     */
    private Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    private LogManager() {
    }

    public static LogManager getLogManager() {
        return manager;
    }

    /**
     * Returns the wrapper registered under the full logger name, or null.
     */
    public Logger getLogger(String name) {
        return loggers.get(name);
    }

    /**
     * Registers the wrapper under its logger's name; returns false when one is already there.
     */
    public boolean addLogger(Logger logger) {
        // The key comes from the wrapped logger, so getLogger has to be asked with that same full
        // name.
        String name = logger.getDelegate().getName();
        // putIfAbsent keeps the first wrapper. A second wrapper with the same name is not stored
        // and the caller gets false.
        return loggers.putIfAbsent(name, logger) == null;
    }

    /**
     * Throws SecurityException when the caller may not change the logging setup.
     */
    @SuppressWarnings("removal")
    public void checkAccess() throws SecurityException {
        // Passes the check to the platform LogManager, which throws only when a security manager
        // denies logging control.
        java.util.logging.LogManager.getLogManager().checkAccess();
    }

    private String getProperty(String name) {
        // Read from the platform LogManager on every call, so a configuration that has been read
        // again is seen.
        return java.util.logging.LogManager.getLogManager().getProperty(name);
    }

    public String getStringProperty(String name, String defaultValue) {
        String value = getProperty(name);
        // Trimmed, so "  x " gives "x". An empty or blank value gives "" and not the default.
        return (value == null) ? defaultValue : value.trim();
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (value == null)
            return defaultValue;
        try {
            // " 42 " parses as 42. Text such as "4x", or a number outside the int range, gives the
            // default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public Level getLevelProperty(String name, Level defaultValue) {
        String value = getProperty(name);
        if (value == null)
            return defaultValue;
        try {
            // Level.parse takes names such as "FINE" and numbers such as "500". An unknown name
            // gives the default.
            return Level.parse(value.trim());
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    public Filter getFilterProperty(String name, Filter defaultValue) {
        // A missing, blank or unloadable class name gives null here, and a class that is not a
        // Filter also falls back to the default.
        Object filter = newInstance(getProperty(name));
        return (filter instanceof Filter) ? (Filter) filter : defaultValue;
    }

    public Formatter getFormatterProperty(String name, Formatter defaultValue) {
        Object formatter = newInstance(getProperty(name));
        return (formatter instanceof Formatter) ? (Formatter) formatter : defaultValue;
    }

    /**
     * Creates an instance of the named class through its no-arg constructor, loading it with the
     * context class loader or, failing that, this class's loader; null on any failure.
     */
    private static Object newInstance(String className) {
        if (className == null || className.trim().length() == 0)
            return null;
        className = className.trim();
        // The context class loader is tried first. When it is null, Class.forName falls back to
        // the bootstrap loader.
        ClassLoader[] loaders = {
            Thread.currentThread().getContextClassLoader(), LogManager.class.getClassLoader()
        };
        for (ClassLoader loader : loaders) {
            // Both exceptions and linkage errors, such as NoClassDefFoundError, move on to the
            // next loader. A constructor that throws counts as a failure too.
            try {
                Class<?> clazz = Class.forName(className, true, loader);
                return clazz.getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                // try the next loader
            } catch (LinkageError ex) {
                // try the next loader
            }
        }
        return null;
    }
}
