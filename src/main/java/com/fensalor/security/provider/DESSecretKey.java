/*
 * Holds a DES key as a private 8-byte copy and hands out fresh copies, so no caller can change it.
 */
package com.fensalor.security.provider;

import javax.crypto.SecretKey;

/**
 * A DES key: the first 8 of the given bytes.
 */
public final class DESSecretKey implements SecretKey {
    private static final long serialVersionUID = 2911469373296347063L;

    private final byte[] key;

    public DESSecretKey(byte[] key) {
        // Fewer than 8 bytes is rejected, and bytes past the eighth are ignored. A null array
        // fails here with NullPointerException.
        if (key.length < 8) {
            throw new IllegalArgumentException("DES keys are 8 bytes");
        }
        this.key = new byte[8];
        System.arraycopy(key, 0, this.key, 0, 8);
    }

    public String getAlgorithm() {
        return "DES";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
