/*
 * Loads the kasutil native library on first use and exposes one native integer query.
 */
package com.fensalor.util;

public class Syspro {

    static {
        System.loadLibrary("kasutil");
    }

    private Syspro() {}

    public static native int findNum();
}
