/*
 * Holds a user name and a private copy of a password as a destroyable, serializable credential;
 * destroy blanks and drops the password, after which getPassword returns null and isDestroyed
 * returns true.
 */
package com.fensalor.security.auth.login;

import java.io.Serializable;
import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public class PasswordCredential implements Destroyable, Serializable {

    private String username;
    private char[] password;
    private String realm;

    public PasswordCredential(String username, char[] password) {
        this.username = username;
        // A null password throws NullPointerException here.
        this.password = password.clone();
    }

    public String getUserName() {
        return username;
    }

    public String getRealm() {
        return realm;
    }

    public char[] getPassword() {
        // Returns a copy so callers cannot alter the stored characters.
        return password == null ? null : password.clone();
    }

    public void destroy() throws DestroyFailedException {
        // clear the password
        Arrays.fill(password, ' ');
        password = null;
    }

    public boolean isDestroyed() {
        return (password == null);
    }

    public boolean equals(Object o) {
        if (o instanceof PasswordCredential) {
            PasswordCredential pc = (PasswordCredential) o;
            // A destroyed credential equals only another destroyed one with the same user name,
            // since Arrays.equals treats two null arrays as equal.
            if (username.equals(pc.username) && Arrays.equals(password, pc.password)) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        int hash = username.hashCode();

        if (password != null) {
            for (int i = 0; i < password.length; i++) {
                // Sums the character codes, so passwords with the same letters in a different
                // order share a hash, and equals still tells them apart.
                hash += password[i];
            }
        }

        return hash;
    }

}
