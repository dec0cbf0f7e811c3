/*
 * Holds a triple-DES key as a private 24-byte copy and hands out fresh copies, so no caller can
 * change it.
 */
package com.fensalor.security.provider;

import javax.crypto.SecretKey;

/**
 * A triple-DES key: the first 24 of the given bytes (three DES keys).
 */
public final class DESedeSecretKey implements SecretKey {
    private static final long serialVersionUID = -1727434385127212580L;

    private final byte[] key;

    public DESedeSecretKey(byte[] key) {
        // Fewer than 24 bytes is rejected, and any bytes after the 24th are dropped.
        if (key.length < 24) {
            throw new IllegalArgumentException("DESede keys are 24 bytes");
        }
        this.key = new byte[24];
        System.arraycopy(key, 0, this.key, 0, 24);
    }

    public String getAlgorithm() {
        return "DESede";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
