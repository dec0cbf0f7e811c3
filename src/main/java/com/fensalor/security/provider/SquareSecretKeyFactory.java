/*
 * A secret key factory bound to the algorithm name "Square".
 */
package com.fensalor.security.provider;

public final class SquareSecretKeyFactory extends RawSecretKeyFactory {

    public SquareSecretKeyFactory () {
	super ("Square");
    }
}
