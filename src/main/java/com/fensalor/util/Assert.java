/*
 * Static condition checks that throw AssertionFailed when false; the flag is a true constant, so
 * checks never switch off.
 */
package com.fensalor.util;

public class Assert {
    public static final boolean desiredAssertionStatus = true;

    public static final void that(boolean cond) {
        if (desiredAssertionStatus && !cond)
            throw new AssertionFailed();
    }

    public static final void that(String s, boolean cond) {
        if (desiredAssertionStatus && !cond)
            throw new AssertionFailed(s);
    }
}
