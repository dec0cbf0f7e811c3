/*
 * Holds a user name and password pair as a serializable Principal. Two instances are equal when
 * both name and password match, with a null matching only a null.
 */
package com.fensalor.connector.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user name and password a resource adapter signs on with for a mapped caller.
 */
public class ResourcePrincipal implements Principal, Serializable {
    private static final long serialVersionUID = -4722624633208917562L;

    private final String name;
    private final String password;

    public ResourcePrincipal(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ResourcePrincipal)) {
            return false;
        }
        ResourcePrincipal other = (ResourcePrincipal) obj;
        return eq(name, other.name) && eq(password, other.password);
    }

    /**
     * A null argument equals only another null, so two principals with null passwords can still be
     * equal.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        // Hashes the name alone, which keeps equal principals hashing alike, since equality
        // requires equal names; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return name;
    }
}
