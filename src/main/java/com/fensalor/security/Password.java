package com.fensalor.security;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A Password represents a secured secret used to authenticate a user.
 * Passwords are stored as SHA digest.
 */
public final class Password implements Serializable {
    private byte[] digest;
    private long creationTime;

    private static final long serialVersionUID = 8818643563921555506L;
    
    /**
     * Creates a password from the given clear-text password.
     *
     * @param password  the password to be stored.
     */
    public Password(String password) {
        this(password.toCharArray());
    }

    /**
     * Creates a password from the given clear-text password.
     *
     * @param password  the password to be stored.
     */
    public Password(char[] password) {
        // Each char becomes two bytes, high byte first; 'A' (0x0041) gives 0x00, 0x41. A surrogate
        // pair stays two separate chars.
        byte[] rawPassword = new byte[password.length * 2];
        for (int i = 0; i < password.length; i++) {
            char c = password[i];
            rawPassword[i * 2] = (byte)(c >> 8);
            rawPassword[i * 2 + 1] = (byte)c;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            digest = md.digest(rawPassword);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not digest password");
        }
        
        // Only this intermediate buffer is zeroed; the caller's char array is left as it was.
        for (int i = 0; i < rawPassword.length; i++) {
            rawPassword[i] = 0;
        }

        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Returns true if the specified object is a Password and the two
     * passwords are equal.  The result of this method is equivalent to call
     * {@link MessageDigest#isEqual} on the digest of the two passwords.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Password)
            return Arrays.equals(digest, ((Password) obj).digest);
        else
            return false;
    }

    /**
     * expirationTime is an age limit in milliseconds, not a point in time; 86400000 expires a
     * password one day after it was created.
     */
    boolean isExpired(long expirationTime) {
        return (System.currentTimeMillis() - creationTime) > expirationTime;
    }
    
    byte[] getBytes() {
        // A copy, so callers cannot alter the stored digest.
        return digest.clone();
    }
}
