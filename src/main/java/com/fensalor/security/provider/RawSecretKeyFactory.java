/*
 * Converts between SecretKeySpec objects and RawSecretKey objects for one algorithm name fixed by
 * a subclass. Each direction checks that the algorithm name matches exactly, and key input must
 * also be in the "RAW" format.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public class RawSecretKeyFactory extends SecretKeyFactorySpi {

    private final String algorithm;

    protected RawSecretKeyFactory (String algorithm) {
	this.algorithm = algorithm;
    }

    protected SecretKey engineGenerateSecret (KeySpec keySpec)
	throws InvalidKeySpecException {

	if (!(keySpec instanceof SecretKeySpec))
	    throw new InvalidKeySpecException ("not a " +
		algorithm + " key spec");
	SecretKeySpec sks = (SecretKeySpec) keySpec;
	// The name comparison is exact and case-sensitive.
	if (!sks.getAlgorithm().equals(algorithm))
	    throw new InvalidKeySpecException ("not a " +
		algorithm + " key spec");
	return new RawSecretKey (algorithm, sks.getEncoded ());
    }

    protected KeySpec engineGetKeySpec (SecretKey key,
	    Class keySpec) throws InvalidKeySpecException {

	if (!key.getAlgorithm ().equals (algorithm))
	    throw new InvalidKeySpecException ("not a " +
		algorithm + " key");
	if (!key.getFormat ().equals ("RAW"))
	    throw new InvalidKeySpecException ("unrecognized key format");
	// Only SecretKeySpec itself is accepted; a subclass of it is rejected.
	if (keySpec != SecretKeySpec.class)
	    throw new InvalidKeySpecException ("key spec not supported");
	return new SecretKeySpec (key.getEncoded (), algorithm);
    }

    protected SecretKey engineTranslateKey (SecretKey key)
	throws InvalidKeyException {

	if (!key.getAlgorithm ().equals (algorithm))
	    throw new InvalidKeyException ("not a " + algorithm + " key");
	if (!key.getFormat ().equals ("RAW"))
	    throw new InvalidKeyException ("unrecognized format");
	// Any key that passes both checks is rewrapped as a RawSecretKey from its encoded bytes.
	return new RawSecretKey (algorithm, key.getEncoded ());
    }
}
