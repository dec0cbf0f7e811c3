/*
 * Orders byte arrays by first byte with bit 0x20 forced on; 0x10 equals 0x30.
 */
package com.fensalor.security.util;

import java.util.Comparator;

public class ByteArrayTagOrder implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        byte[] b1 = (byte[])o1;
        byte[] b2 = (byte[])o2;

        return ((b1[0]|0x20)-(b2[0]|0x20));
    }
}
