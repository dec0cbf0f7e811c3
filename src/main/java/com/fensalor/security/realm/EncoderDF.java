package com.fensalor.security.realm;

/**
 * An encoder that also takes the user name, e.g. as key or salt.
 */
public interface EncoderDF extends Encoder {
    /**
     * This overloads the one-argument encode, so an implementation supplies both.
     */
    String encode(String user, String password);
}
