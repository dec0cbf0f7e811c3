/*
 * Wraps one System.getProperty lookup as a PrivilegedAction; run returns the value named at
 * construction, or null if unset.
 */
package com.fensalor.util;

import java.security.PrivilegedAction;

/**
 * Reads a system property inside AccessController.doPrivileged.
 */
public class GetPropertyAction implements PrivilegedAction<String> {
    private final String name;

    public GetPropertyAction(String name) {
        this.name = name;
    }

    public String run() {
        return System.getProperty(name);
    }
}
