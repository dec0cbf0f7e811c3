/*
 * Supplies the digest name MD5 to AnyMDwithRSASignature; construction may throw
 * NoSuchAlgorithmException.
 */
package com.fensalor.security.provider;

import java.security.NoSuchAlgorithmException;

public class MD5withRSA extends AnyMDwithRSASignature {
    public MD5withRSA() throws NoSuchAlgorithmException {
	super("MD5");
    }
}
