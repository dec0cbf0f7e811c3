/*
 * Supplies a fixed URL, user name and password to login modules that ask for them through JAAS
 * callbacks. A handler is built once with these values, and then handle fills each URLCallback,
 * NameCallback or PasswordCallback it is given, in array order, and rejects any other callback.
 */
package com.fensalor.security.auth.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class DefaultCallbackHandler implements CallbackHandler {

    private String url;
    private String username;
    private char[] password;

    /**
     * Leaves url null, so a URLCallback passed to handle gets a null URL and falls back to its own
     * name-based default.
     */
    public DefaultCallbackHandler(String username, char[] password) {
        if (username == null || username.length() == 0 || password == null) {
            throw new IllegalArgumentException();
        }

        this.username = username;
        // The caller's array is cloned, so clearing or changing it afterwards does not alter what
        // handle passes on.
        this.password = password.clone();
    }

    public DefaultCallbackHandler(String url, String username, char[] password) {
        if (url == null || url.length() == 0 || username == null || username.length() == 0 || password == null) {
            throw new IllegalArgumentException();
        }

        this.url = url;
        this.username = username;
        this.password = password.clone();
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            // URLCallback extends NameCallback, so it must be tested first; otherwise the
            // NameCallback branch would set the user name on it instead of the URL.
            if (callbacks[i] instanceof URLCallback) {
                ((URLCallback) callbacks[i]).setURL(url);
            } else if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(username);
            } else if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback) callbacks[i]).setPassword(password);
            } else {
                // One unknown callback aborts the whole call, but callbacks earlier in the array
                // have already been filled.
                throw new UnsupportedCallbackException(callbacks[i], "Unrecognized callback");
            }
        }
    }

}
