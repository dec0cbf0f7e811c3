/*
 * Error whose constructors print its stack trace at once, even if later caught.
 */
package com.fensalor.util;

public class AssertionFailed extends Error {
    public AssertionFailed() {
        printStackTrace();
    }

    public AssertionFailed(String s) {
        super(s);
        printStackTrace();
    }
}
