/*
 * Loads the LocalStrings resource bundle of a package and returns messages from it, formatting
 * them with MessageFormat when arguments are given. Managers are cached per package name, and the
 * caller's package can be found from the call stack.
 */
package com.fensalor.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StringManager {
    private ResourceBundle catalog;

    protected StringManager(String packageName) {
        String bundleName = packageName + ".LocalStrings";
        try {
            // The default lookup is tried first, with the thread's context class loader as the
            // fallback when it finds no bundle.
            catalog = ResourceBundle.getBundle(bundleName);
        }catch (MissingResourceException e) {
            catalog = ResourceBundle.getBundle(bundleName, Locale.getDefault(),
                                               Thread.currentThread().getContextClassLoader());
        }
    }

    public String get(String key) {
        try {
            return catalog.getString(key);
        }catch(MissingResourceException ex) {
            ex.printStackTrace();
            // A missing key yields the key itself, so callers always get a string.
            return key;
        }
    }

    public String get(String key, Object[] args) {
        String format = get(key);
        // Without arguments the raw pattern is returned, so braces and quotes in it are not
        // processed.
        if (args == null || args.length == 0) {
            return format;
        }else {
            return MessageFormat.format(format, args);
        }
    }

    public String get(String key, Object arg) {
        Object[] args = new Object[]{arg};
        return get(key, args);
    }

    public String get(String key, Object arg1, Object arg2) {
        Object[] args = new Object[]{arg1, arg2};
        return get(key, args);
    }

    public String get(String key, Object arg1, Object arg2, Object arg3) {
        Object[] args = new Object[]{arg1, arg2, arg3};
        return get(key, args);
    }

    private static Map<String, StringManager> managers = Utils.newMap();

    /**
     * Synchronized so each package name gets exactly one cached manager.
     */
    public synchronized static StringManager getManager(String packageName) {
        StringManager manager = managers.get(packageName);
        if (manager == null) {
            manager = new StringManager(packageName);
            managers.put(packageName, manager);
        }
        return manager;
    }

    public static StringManager getManager(Class clazz) {
        // Classes without a Package object share the "default" bundle name.
        return getManager(clazz.getPackage() == null ? "default" : clazz.getPackage().getName());
    }

    public static StringManager getManager() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        String osName = System.getProperty("os.name") != null ? System.getProperty("os.name").toLowerCase() : "";
        String className = null;
        if (osName.indexOf("os/400") >= 0) {
            className = stackTrace[2].getClassName();
        }else {
            // Index 1 is the method that called getManager(); for a caller class com.a.B the
            // package becomes com.a, and a class in the unnamed package gives "".
            className = stackTrace[1].getClassName();
        }
        int pos = className.lastIndexOf('.');
        String packageName = pos == -1 ? "" : className.substring(0, pos);
        return StringManager.getManager(packageName);
    }
}
