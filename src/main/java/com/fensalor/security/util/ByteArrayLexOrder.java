/*
 * Compares byte arrays lexicographically with each byte read as unsigned 0 to 255, so 0x80 sorts
 * after 0x7F.
 */
package com.fensalor.security.util;

import java.util.Comparator;

public class ByteArrayLexOrder implements Comparator {
    public final int compare(Object o1, Object o2) {
        byte[] b1 = (byte[]) o1;
        byte[] b2 = (byte[]) o2;

        for (int pos = 0; pos < b1.length && pos < b2.length; pos++) {
            // Compare bytes in unsigned mode
            int d = (b1[pos]&0xFF)-(b2[pos]&0xFF);
            if (d != 0) {
                return d;
            }
        }
        // With an equal common prefix, length decides: {1,2} precedes {1,2,0}.
        return b1.length - b2.length;
    }
}
