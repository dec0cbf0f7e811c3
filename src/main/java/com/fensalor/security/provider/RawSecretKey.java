/*
 * Keeps a secret key's bytes in a private copy under whatever algorithm name is given, which is
 * not checked, and returns a fresh copy on every getEncoded.
 */
package com.fensalor.security.provider;

import javax.crypto.SecretKey;

/**
 * A secret key of any algorithm, kept as its raw bytes.
 */
public final class RawSecretKey implements SecretKey {
    private static final long serialVersionUID = 5383617236512740298L;

    private final String algorithm;
    private final byte[] key;

    public RawSecretKey(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
