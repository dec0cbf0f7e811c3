/*
 * Holds one DER value's tag and a private copy of its contents, with a DerInputStream over that
 * copy for reading nested values; toByteArray re-encodes tag, length and contents.
 */
package com.fensalor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * One DER-encoded value: its tag and contents. {@link #data} reads the contents, e.g. the
 * elements of a SEQUENCE.
 */
public class DerValue {
    static final byte tag_Integer = 0x02;
    static final byte tag_BitString = 0x03;
    static final byte tag_OctetString = 0x04;
    static final byte tag_Null = 0x05;
    static final byte tag_ObjectId = 0x06;
    static final byte tag_Sequence = 0x30;

    public byte tag;
    /**
     * Reading through data moves its position, so a SEQUENCE's elements can be read once unless
     * the stream is reset.
     */
    public DerInputStream data;
    private final byte[] value;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
        this.data = new DerInputStream(this.value);
    }

    /**
     * Parses the value that starts the encoding; bytes after it are ignored.
     */
    public DerValue(byte[] encoding) throws IOException {
        DerValue v = new DerInputStream(encoding).getDerValue();
        this.tag = v.tag;
        this.value = v.value;
        this.data = v.data;
    }

    byte[] getValue() {
        return value;
    }

    public BigInt getInteger() throws IOException {
        if (tag != tag_Integer) {
            throw new IOException("DER value is not an INTEGER");
        }
        if (value.length == 0) {
            throw new IOException("empty INTEGER");
        }
        // Unlike BigInt(byte[]), the contents are read as signed two's complement, so a single
        // 0xFF gives -1.
        return new BigInt(new BigInteger(value));
    }

    public byte[] toByteArray() {
        // Capacity covers the tag and at most five length bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
        out.write(tag);
        writeLength(out, value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static void writeLength(ByteArrayOutputStream out, int len) {
        if (len < 0x80) {
            out.write(len);
            return;
        }
        // Counts the bytes needed, up to four: 300 needs two, so 0x82 0x01 0x2C is written;
        // out.write keeps only the low eight bits of each shift.
        int n = 1;
        while (n < 4 && (len >>> (8 * n)) != 0) {
            n++;
        }
        out.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--) {
            out.write(len >>> (8 * i));
        }
    }
}
