/*
 * Supplies the digest name MD2 to AnyMDwithRSASignature; construction may throw
 * NoSuchAlgorithmException.
 */
package com.fensalor.security.provider;

import java.security.NoSuchAlgorithmException;

public class MD2withRSA extends AnyMDwithRSASignature {
    public MD2withRSA() throws NoSuchAlgorithmException {
	super("MD2");
    }
}
