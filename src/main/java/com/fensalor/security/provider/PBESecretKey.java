/*
 * Stores a password as key bytes, two big-endian bytes per char, so 'A' gives 00 41. getEncoded
 * hands out a copy, while the byte constructor keeps the caller's array.
 */
package com.fensalor.security.provider;

import javax.crypto.SecretKey;

/**
 * PBE secret key
 */
public class PBESecretKey implements SecretKey {
    private byte[] key;

    public PBESecretKey(char[] password) {
	key = new byte[password.length*2];
	for (int i = 0, j = 0; i < password.length; i++) {
	    key[j++] = (byte)(password[i] >> 8);
	    key[j++] = (byte)password[i];
	}
    }

    public PBESecretKey(byte[] bytes) {
	key = bytes;
    }

    public String getAlgorithm() {
	return "PBE";
    }

    public String getFormat() {
	return "RAW";
    }

    public byte[] getEncoded() {
	return key.clone();
    }
}
