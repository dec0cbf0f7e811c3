/*
 * Generates random secret keys of a configured bit length for one named algorithm. Subclasses
 * supply the algorithm name and default size and may override three hooks: key size validation,
 * rejecting weak byte patterns, and adjusting the bytes before the key is built.
 */
package com.fensalor.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public abstract class RawKeyGenerator extends KeyGeneratorSpi {

    private final String algorithm;
    private int keysize;
    /**
     * If left null, generation creates a SecureRandom and keeps it.
     */
    private SecureRandom random;

    protected RawKeyGenerator (String algorithm, int defaultKeySize) {
	this.algorithm = algorithm;
	this.keysize = defaultKeySize;
    }

    protected void engineInit (SecureRandom random) {
	this.random = random;
    }

    protected void engineInit (AlgorithmParameterSpec params,
		SecureRandom random) throws InvalidAlgorithmParameterException {
	// Parameter specs are always rejected.
	throw new InvalidAlgorithmParameterException ("params not supported");
    }

    protected void engineInit (int keysize, SecureRandom random) {
	// The check uses the isValidKeySize hook, which accepts any size unless a subclass overrides
	// it.
	if (!isValidKeySize (keysize))
	    throw new InvalidParameterException ("Invalid " +
		algorithm + " key size [" + keysize + "]");
	this.keysize = keysize;
	this.random = random;
    }

    protected SecretKey engineGenerateKey () {
	if (random == null)
	    random = new SecureRandom ();

	// Fill in a buffer of keysize bits with random data
	byte[] keyBytes = new byte [keysize / 8];
	// Redraws all bytes until the isWeak hook accepts them.
	do {
	    random.nextBytes (keyBytes);
	} while (isWeak (keyBytes));
	// The array returned by fixUp is the one used for the key and then wiped.
	keyBytes = fixUp (keyBytes);
	SecretKey key = new RawSecretKey (algorithm, keyBytes);

	// Wipe the local copy of the key material
	Arrays.fill (keyBytes, (byte) 0);
	return key;
    }

    protected boolean isValidKeySize (int keysize) {
	return true;
    }

    protected boolean isWeak (byte[] keyBytes) {
	return false;
    }

    protected byte[] fixUp (byte[] key) {
	return key;
    }
}
