/*
 * Runs the base RSA signature with the "SHA1" digest name.
 */
package com.fensalor.security.provider;

import java.security.NoSuchAlgorithmException;

public class SHA1withRSA extends AnyMDwithRSASignature {

    public SHA1withRSA () throws NoSuchAlgorithmException {
	super ("SHA1");
    }
}
