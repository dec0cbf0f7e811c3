/*
 * Converts between RSA key objects and key specifications for this provider. It builds its own
 * public and CRT private keys from modulus-and-exponent specs or from X.509 and PKCS#8 encodings,
 * and turns any key implementing the standard RSA interfaces back into those specs. Translation
 * chains the two directions, extracting a spec with engineGetKeySpec and rebuilding through
 * engineGeneratePublic or engineGeneratePrivate, so that foreign RSA keys become instances of this
 * package's classes.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAKeyFactory extends KeyFactorySpi
{

	protected PublicKey engineGeneratePublic(KeySpec keySpec)
		throws java.security.spec.InvalidKeySpecException {
		// An InvalidKeyException from either RSAPublicKey constructor is rewrapped with its
		// message, while the unsupported-spec exception thrown inside this try passes through
		// unchanged because it is not an InvalidKeyException.
		try {
			if (keySpec instanceof RSAPublicKeySpec) {
				RSAPublicKeySpec rsaPubKeySpec = (RSAPublicKeySpec) keySpec;
				return new RSAPublicKey(rsaPubKeySpec.getModulus(), rsaPubKeySpec.getPublicExponent());
			} else if (keySpec instanceof X509EncodedKeySpec) {
				return new RSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
			} else {
				throw new InvalidKeySpecException("Inappropriate key specification");
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException("Inappropriate key specification: " + e.getMessage());
		}
	}

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
		throws java.security.spec.InvalidKeySpecException {
		try {	
			if (keySpec instanceof RSAPrivateCrtKeySpec) {
				RSAPrivateCrtKeySpec rsaPrivKeySpec = (RSAPrivateCrtKeySpec) keySpec;
				// Only n, e, d, p and q are passed on; the CRT exponents and coefficient carried
				// by the spec are not read here, and the constructor recomputes them from d, p and
				// q.
				return new RSAPrivateCrtKey(rsaPrivKeySpec.getModulus(),
											rsaPrivKeySpec.getPublicExponent(),
											rsaPrivKeySpec.getPrivateExponent(),
											rsaPrivKeySpec.getPrimeP(),
											rsaPrivKeySpec.getPrimeQ());
			} else if (keySpec instanceof PKCS8EncodedKeySpec) {
				return new RSAPrivateCrtKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
			} else {
				throw new InvalidKeySpecException("Inappropriate key specification");
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException("Inappropriate key specification: " + e.getMessage());
		}
	}
	
	/**
	 * Matching uses isAssignableFrom on the requested class, so the request must name the spec
	 * class itself or a subclass. Asking a CRT private key for RSAPrivateKeySpec.class fails,
	 * because RSAPrivateKeySpec is a superclass of RSAPrivateCrtKeySpec. Private keys are handled
	 * only when they implement the CRT interface.
	 */
	protected KeySpec engineGetKeySpec(Key key, Class keySpec)
		throws java.security.spec.InvalidKeySpecException {
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			if (RSAPublicKeySpec.class.isAssignableFrom(keySpec)) {
				java.security.interfaces.RSAPublicKey rsaPubKey = (java.security.interfaces.RSAPublicKey) key;
				return new RSAPublicKeySpec(rsaPubKey.getModulus(), rsaPubKey.getPublicExponent());
			} else if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
				return new X509EncodedKeySpec(key.getEncoded());
			} else {
				throw new InvalidKeySpecException("Inappropriate key specification");
			}
		} else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
			if (RSAPrivateCrtKeySpec.class.isAssignableFrom(keySpec)) {
				java.security.interfaces.RSAPrivateCrtKey rsaPrivKey = (java.security.interfaces.RSAPrivateCrtKey) key;
				return new RSAPrivateCrtKeySpec(rsaPrivKey.getModulus(),
												rsaPrivKey.getPublicExponent(),
												rsaPrivKey.getPrivateExponent(),
												rsaPrivKey.getPrimeP(),
												rsaPrivKey.getPrimeQ(),
												rsaPrivKey.getPrimeExponentP(),
												rsaPrivKey.getPrimeExponentQ(),
												rsaPrivKey.getCrtCoefficient());
			} else if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
				return new PKCS8EncodedKeySpec(key.getEncoded());
			} else {
				throw new InvalidKeySpecException("Inappropriate key specification");
			}
		} else {
			throw new InvalidKeySpecException("Inappropriate key type");
		}
	}

	protected Key engineTranslateKey(Key key)
		throws java.security.InvalidKeyException {	
		try {
			if (key instanceof java.security.interfaces.RSAPublicKey) {
				// Keys that are already this package's classes are returned as the same object.
				// Other RSA keys are rebuilt through a spec, and a private key without CRT
				// parameters falls through to the final exception.
				if (key instanceof com.fensalor.security.provider.RSAPublicKey) {
					return key;					
				} else {
					RSAPublicKeySpec rsaPubKeySpec = (RSAPublicKeySpec) engineGetKeySpec(key, RSAPublicKeySpec.class);
					return engineGeneratePublic(rsaPubKeySpec);
				}
			} else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
				// The unqualified name here is this package's class, while the enclosing test uses
				// the standard interface.
				if (key instanceof RSAPrivateCrtKey) {
					return key;
				} else {
					RSAPrivateCrtKeySpec rsaPrivKeySpec = (RSAPrivateCrtKeySpec) engineGetKeySpec(key, RSAPrivateCrtKeySpec.class);
					return engineGeneratePrivate(rsaPrivKeySpec);
				}
			} else {
				throw new InvalidKeyException("Wrong algorithm type");
			}
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException("Cannot translate key: " + e.getMessage());
		}
	}
}
