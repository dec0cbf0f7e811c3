/*
 * Fixes HMAC to MD2, with 16-byte blocks and 16-byte MACs.
 */
package com.fensalor.security.provider;

public class HMAC_MD2 extends HMAC {
    public HMAC_MD2() {
	super("MD2", 16, 16);
    }
}
