package com.fensalor.security.jaspic;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Runs an action privileged only when a security manager is installed.
 */
public final class AppservAccessController {
    private AppservAccessController() {
    }

    public static Object doPrivileged(PrivilegedAction action) {
        // With no security manager there are no permission checks to cut short, so the action runs
        // directly.
        if (System.getSecurityManager() == null) {
            return action.run();
        }
        return AccessController.doPrivileged(action);
    }
}
