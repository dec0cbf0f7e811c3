/*
 * Stores an object identifier as an int array of arcs, parsed from the dotted form or from DER
 * contents, and writes it back as DER contents octets or the dotted string. Both constructors end
 * in check, so every instance has at least two arcs, a first arc of 0 to 2, and a second arc below
 * 40 when the first is 0 or 1.
 */
package com.fensalor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * An ASN.1 object identifier such as 1.2.840.113549.1.1.1. Each arc must fit an int.
 */
public final class ObjectIdentifier implements Serializable {
    private static final long serialVersionUID = 5326155356585219066L;

    private final int[] components;

    /**
     * @param oid the dotted form, e.g. "2.23.130.1.1.1"
     * @throws IOException if it is not a valid object identifier
     */
    public ObjectIdentifier(String oid) throws IOException {
        // The -1 limit keeps empty parts, so "1..2" or a trailing dot fails in parseInt instead of
        // being dropped.
        String[] parts = oid.split("\\.", -1);
        components = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                components[i] = Integer.parseInt(parts[i]);
                // parseInt accepts "+5", so a leading plus is rejected here along with negative
                // values.
                if (components[i] < 0 || parts[i].startsWith("+")) {
                    throw new NumberFormatException(parts[i]);
                }
            }
        } catch (NumberFormatException ex) {
            throw new IOException("invalid object identifier: " + oid);
        }
        check();
    }

    private ObjectIdentifier(int[] components) throws IOException {
        this.components = components;
        check();
    }

    private void check() throws IOException {
        if (components.length < 2 || components[0] > 2
                || (components[0] < 2 && components[1] > 39)) {
            throw new IOException("invalid object identifier: " + toString());
        }
    }

    /**
     * The contents octets of the DER encoding (without tag and length).
     */
    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier, 40 * first + second, computed as a long
        // since 2.x may exceed an int: 1.2 gives 42.
        putArc(out, 40L * components[0] + components[1]);
        for (int i = 2; i < components.length; i++) {
            putArc(out, components[i]);
        }
        return out.toByteArray();
    }

    /**
     * Base 128, most significant group first, high bit set on all but the last byte: 840 is 6 *
     * 128 + 72, written 0x86 0x48.
     */
    private static void putArc(ByteArrayOutputStream out, long arc) {
        int n = 1;
        while ((arc >>> (7 * n)) != 0) {
            n++;
        }
        for (int i = n - 1; i > 0; i--) {
            out.write((int) (0x80 | ((arc >>> (7 * i)) & 0x7f)));
        }
        out.write((int) (arc & 0x7f));
    }

    static ObjectIdentifier decode(byte[] contents) throws IOException {
        // Each byte ends at most one arc and the first subidentifier yields two arcs, so
        // contents.length + 1 slots suffice.
        int[] arcs = new int[contents.length + 1];
        int count = 0;
        long arc = 0;
        boolean pending = false;
        for (int i = 0; i < contents.length; i++) {
            int b = contents[i] & 0xff;
            // 0x80 starting an arc is a leading zero group, which DER forbids.
            if (!pending && b == 0x80) {
                throw new IOException("invalid object identifier encoding");
            }
            arc = (arc << 7) | (b & 0x7f);
            // The bound allows 80 + Integer.MAX_VALUE for the first subidentifier of a 2.x
            // identifier, and checking after every byte keeps the long from overflowing.
            if (arc > Integer.MAX_VALUE + 80L) {
                throw new IOException("object identifier arc too large");
            }
            pending = (b & 0x80) != 0;
            if (!pending) {
                if (count == 0) {
                    // Values below 80 split into 0.x or 1.x; anything larger is 2.x, so 42 gives
                    // 1.2 and 100 gives 2.20.
                    int first = arc < 80 ? (int) (arc / 40) : 2;
                    arcs[count++] = first;
                    arcs[count++] = (int) (arc - 40L * first);
                } else if (arc > Integer.MAX_VALUE) {
                    throw new IOException("object identifier arc too large");
                } else {
                    arcs[count++] = (int) arc;
                }
                arc = 0;
            }
        }
        // A last byte with its high bit set leaves an arc unfinished; empty contents yield no
        // arcs.
        if (pending || count == 0) {
            throw new IOException("invalid object identifier encoding");
        }
        return new ObjectIdentifier(Arrays.copyOf(arcs, count));
    }

    public boolean equals(Object obj) {
        return (obj instanceof ObjectIdentifier)
            && Arrays.equals(components, ((ObjectIdentifier) obj).components);
    }

    public int hashCode() {
        return Arrays.hashCode(components);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(components[i]);
        }
        return sb.toString();
    }
}
