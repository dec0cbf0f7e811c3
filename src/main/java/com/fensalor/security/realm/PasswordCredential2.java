package com.fensalor.security.realm;

import java.io.Serializable;

/**
 * A user name and clear-text password sent as it is (the "auth" protocol's clear-text login),
 * where PasswordCredential is sent as a digest.
 */
public class PasswordCredential2 implements Serializable {
    private static final long serialVersionUID = 3318574592411263104L;

    private String username;
    private char[] password;

    public PasswordCredential2(String username, char[] password) {
        this.username = username;
        // Copies in and out, so the caller can clear its own array after the call without changing
        // this one.
        this.password = password.clone();
    }

    public char[] getPassword() {
        // Returns a copy; clearing it leaves the stored password unchanged.
        return password.clone();
    }
}
