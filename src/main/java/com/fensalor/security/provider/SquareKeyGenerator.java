/*
 * Generates "Square" keys, 128 bits (16 bytes) by default, using every base hook.
 */
package com.fensalor.security.provider;

public final class SquareKeyGenerator extends RawKeyGenerator {

    public SquareKeyGenerator () {
	super ("Square", 128);
    }
}
