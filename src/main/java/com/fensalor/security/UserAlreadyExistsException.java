package com.fensalor.security;

/**
 * A user of that id is already in the user store.
 */
public class UserAlreadyExistsException extends SecurityAdminException {
    /**
     * Without a message, getMessage() returns null.
     */
    public UserAlreadyExistsException() {
    }

    public UserAlreadyExistsException(String msg) {
        super(msg);
    }
}
