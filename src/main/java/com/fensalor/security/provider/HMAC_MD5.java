/*
 * Fixes HMAC to MD5, with 64-byte blocks and 16-byte MACs.
 */
package com.fensalor.security.provider;

public class HMAC_MD5 extends HMAC {
    public HMAC_MD5() {
	super("MD5", 64, 16);
    }
}
