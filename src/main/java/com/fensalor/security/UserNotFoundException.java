package com.fensalor.security;

/**
 * The named user is not in the user store.
 */
public class UserNotFoundException extends SecurityAdminException {
    /**
     * Without a message, getMessage() returns null.
     */
    public UserNotFoundException() {
    }

    public UserNotFoundException(String msg) {
        super(msg);
    }
}
