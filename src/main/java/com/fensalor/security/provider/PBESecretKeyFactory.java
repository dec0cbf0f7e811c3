/*
 * Converts between PBE key specs and PBESecretKey. PBEKeySpec passwords go through PBESecretKey's
 * two-bytes-per-char encoding, which getPasswordChars reverses. SecretKeySpec and translated keys
 * carry raw bytes, and keys must report algorithm "PBE" and format "RAW".
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBE secret key factory
 */
public final class PBESecretKeyFactory extends SecretKeyFactorySpi {
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException {
	if (keySpec instanceof PBEKeySpec) {
	    return new PBESecretKey(((PBEKeySpec)keySpec).getPassword());
	}
	// A SecretKeySpec is accepted only when its algorithm is exactly "PBE", and its encoded bytes
	// become the key unchanged.
	if (keySpec instanceof SecretKeySpec) {
	    if (!((SecretKeySpec)keySpec).getAlgorithm().equals("PBE")) {
		throw new InvalidKeySpecException("not a PBE key spec");
	    }
	    return new PBESecretKey(((SecretKeySpec)keySpec).getEncoded());
	}
	throw new InvalidKeySpecException("not a PBE key spec");
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
    throws InvalidKeySpecException {
	if (!key.getAlgorithm().equals("PBE")) {
	    throw new InvalidKeySpecException("not a PBE key");
	}
	if (!key.getFormat().equals("RAW")) {
	    throw new InvalidKeySpecException("unrecognized key format");
	}
	// The requested class must equal PBEKeySpec or SecretKeySpec exactly; subclasses fall through
	// to the exception.
	if (keySpec == PBEKeySpec.class) {
	    return new PBEKeySpec(getPasswordChars(key.getEncoded()));
	}
	if (keySpec == SecretKeySpec.class) {
	    return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
	}
	throw new InvalidKeySpecException("key spec not supported");
    }

    protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException {
	if (!key.getAlgorithm().equals("PBE")) {
	    throw new InvalidKeyException("not a PBE key");
	}
	if (!key.getFormat().equals("RAW")) {
	    throw new InvalidKeyException("unrecognized format");
	}
	return new PBESecretKey(key.getEncoded());
    }

    // inverse of the two-bytes-per-char encoding used by PBESecretKey
    private static char[] getPasswordChars(byte[] bytes) {
	// Each pair of bytes rebuilds one char, high byte first, so 00 41 00 42 gives "AB". An odd
	// final byte is dropped, so 5 bytes give 2 chars.
	char[] password = new char[bytes.length / 2];
	for (int i = 0; i < password.length; i++) {
	    password[i] = (char)(((bytes[i*2] & 0xFF) << 8) | (bytes[i*2+1] & 0xFF));
	}
	return password;
    }
}
