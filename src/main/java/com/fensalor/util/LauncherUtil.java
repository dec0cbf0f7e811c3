package com.fensalor.util;

/**
 * Holds the class loader the server was launched with (set by the embedded launcher).
 */
public final class LauncherUtil {
    /**
     * volatile so that a loader set by the launcher thread is seen by every other thread.
     */
    private static volatile ClassLoader serverClassLoader;

    private LauncherUtil() {
    }

    public static void setServerClassLoader(ClassLoader loader) {
        serverClassLoader = loader;
    }
}
