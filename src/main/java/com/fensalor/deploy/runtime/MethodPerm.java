package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

/**
 * A method permission: the roles allowed to call a method. Null roles mean unchecked.
 */
public class MethodPerm {
    private EJBMethod method;
    private String[] allowedRoles;

    public MethodPerm(EJBMethod method, String[] allowedRoles) {
        this.method = method;
        this.allowedRoles = allowedRoles;
    }

    public EJBMethod getMethod() {
        return method;
    }

    public String[] getAllowedRoles() {
        return allowedRoles;
    }

    /**
     * Adds the roles not held yet; an unchecked permission (null) stays unchecked, and adding an
     * unchecked one makes this one unchecked.
     */
    public void addAllowedRoles(String[] roles) {
        if (allowedRoles == null)
            return;
        if (roles == null) {
            allowedRoles = null;
            return;
        }
        // Roles are compared with equals against the current array, so repeats in the argument are
        // added once. For example, {"a","b"} plus {"b","c","c"} gives {"a","b","c"}.
        for (String role : roles) {
            boolean found = false;
            for (String r : allowedRoles) {
                if (r.equals(role))
                    found = true;
            }
            if (!found)
                allowedRoles = Utils.addToList(allowedRoles, role);
        }
    }
}
