package com.fensalor.security.realm;

/**
 * Turns a clear-text password into the form kept in a user table.
 */
public interface Encoder {
    /**
     * Takes only the password; an encoder that needs the user name implements EncoderDF.
     */
    String encode(String password);
}
