/*
 * Fixes HMAC to RIPEMD160, with 64-byte blocks and 20-byte MACs.
 */
package com.fensalor.security.provider;

public class HMAC_RIPEMD160 extends HMAC {
    public HMAC_RIPEMD160() {
	super("RIPEMD160", 64, 20);
    }
}
