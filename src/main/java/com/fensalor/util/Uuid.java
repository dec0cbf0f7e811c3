/*
 * Keeps an identifier as two longs taken from a random java.util.UUID. write and read move them as
 * two big-endian longs, 16 bytes in all, and toByteArray gives the same byte order.
 */
package com.fensalor.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * 128-bit random identifier with a fixed 16-byte binary form.
 */
public final class Uuid implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final long high;
    private final long low;

    private Uuid(long high, long low) {
        this.high = high;
        this.low = low;
    }

    public static Uuid create() {
        UUID u = UUID.randomUUID();
        return new Uuid(u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    public static Uuid randomUUID() {
        return create();
    }

    public static Uuid read(DataInput in) throws IOException {
        long high = in.readLong();
        // The high half is read first, matching the order that write uses.
        return new Uuid(high, in.readLong());
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(high);
        out.writeLong(low);
    }

    public byte[] toByteArray() {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            // For i=0 the shift is 56, putting the most significant byte first; for i=7 it is 0,
            // giving the lowest byte.
            b[i] = (byte) (high >>> (56 - 8 * i));
            b[8 + i] = (byte) (low >>> (56 - 8 * i));
        }
        return b;
    }

    public Uuid clone() {
        return new Uuid(high, low);
    }

    public boolean equals(Object o) {
        return o instanceof Uuid && ((Uuid) o).high == high && ((Uuid) o).low == low;
    }

    public int hashCode() {
        long x = high ^ low;
        // Folds the 128 bits to 32 by XORing the two halves, then the upper and lower 32 bits of
        // the result.
        return (int) (x >> 32) ^ (int) x;
    }

    public String toString() {
        // Uses the standard hyphenated hex form of java.util.UUID.
        return new UUID(high, low).toString();
    }
}
