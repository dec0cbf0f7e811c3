/*
 * Fixes HMAC to SHA1, with 64-byte blocks and 20-byte MACs.
 */
package com.fensalor.security.provider;

public class HMAC_SHA1 extends HMAC {
    public HMAC_SHA1() {
	super("SHA1", 64, 20);
    }
}
