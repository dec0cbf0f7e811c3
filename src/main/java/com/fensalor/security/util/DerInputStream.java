/*
 * Reads consecutive DER values from a window of a byte array, from start up to end, with pos as
 * the read cursor. getDerValue reads any value and copies its contents into a new DerValue; the
 * typed getters check the tag through get and convert the contents; getSequence opens the SEQUENCE
 * contents with the value's own stream and collects every element. Only single-byte tags and
 * lengths of up to four bytes are accepted, and every length is checked against the bytes left
 * before copying.
 */
package com.fensalor.security.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER values one after the other from a byte array.
 */
public class DerInputStream {
    private final byte[] buf;
    private final int start;
    private final int end;
    /**
     * Advances past each value read; reset moves it back to start.
     */
    private int pos;

    public DerInputStream(byte[] data) {
        this(data, 0, data.length);
    }

    DerInputStream(byte[] data, int offset, int length) {
        this.buf = data;
        this.start = offset;
        this.end = offset + length;
        this.pos = offset;
    }

    /**
     * Reads the next value, whatever its tag.
     */
    public DerValue getDerValue() throws IOException {
        if (pos >= end) {
            throw new IOException("no more DER data");
        }
        byte tag = buf[pos++];
        // All five low tag bits set marks the high-tag-number form, whose number continues in
        // later bytes.
        if ((tag & 0x1f) == 0x1f) {
            throw new IOException("multi-byte DER tags are not supported");
        }
        int len = readLength();
        byte[] contents = new byte[len];
        System.arraycopy(buf, pos, contents, 0, len);
        pos += len;
        return new DerValue(tag, contents);
    }

    private int readLength() throws IOException {
        if (pos >= end) {
            throw new IOException("truncated DER length");
        }
        int b = buf[pos++] & 0xff;
        int len;
        if (b < 0x80) {
            len = b;
        } else {
            // Long form: the low seven bits give the count of length bytes, e.g. 0x82 0x01 0x2C
            // reads n = 2 and len = 0x012C = 300.
            int n = b & 0x7f;
            if (n == 0 || n > 4) {
                throw new IOException("unsupported DER length");
            }
            if (end - pos < n) {
                throw new IOException("truncated DER length");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (buf[pos++] & 0xff);
            }
            // Four bytes with the top bit set shift into a negative int.
            if (len < 0) {
                throw new IOException("DER length too large");
            }
        }
        // Checked against the remaining bytes, so the arraycopy in getDerValue never reads past
        // end.
        if (len > end - pos) {
            throw new IOException("DER length " + len + " exceeds the data");
        }
        return len;
    }

    private DerValue get(byte tag, String what) throws IOException {
        DerValue v = getDerValue();
        if (v.tag != tag) {
            throw new IOException("DER value is not " + what);
        }
        return v;
    }

    public BigInt getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        // Cloned because getValue returns the DerValue's internal array.
        return get(DerValue.tag_OctetString, "an OCTET STRING").getValue().clone();
    }

    /**
     * Returns the bits of a BIT STRING that has no unused bits.
     */
    public byte[] getBitString() throws IOException {
        byte[] v = get(DerValue.tag_BitString, "a BIT STRING").getValue();
        // The first contents byte counts the unused bits of the last byte; only 0 is supported,
        // and that byte is dropped from the result.
        if (v.length == 0 || v[0] != 0) {
            throw new IOException("unsupported BIT STRING");
        }
        byte[] bits = new byte[v.length - 1];
        System.arraycopy(v, 1, bits, 0, bits.length);
        return bits;
    }

    public ObjectIdentifier getOID() throws IOException {
        return ObjectIdentifier.decode(get(DerValue.tag_ObjectId, "an OBJECT IDENTIFIER").getValue());
    }

    /**
     * Reads a SEQUENCE and returns its elements.
     *
     * @param startLen the number of elements expected, a size hint only
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerInputStream in = get(DerValue.tag_Sequence, "a SEQUENCE").data;
        List<DerValue> values = new ArrayList<DerValue>(Math.max(startLen, 1));
        while (in.available() > 0) {
            values.add(in.getDerValue());
        }
        return values.toArray(new DerValue[values.size()]);
    }

    public void reset() {
        pos = start;
    }

    public int available() {
        return end - pos;
    }
}
