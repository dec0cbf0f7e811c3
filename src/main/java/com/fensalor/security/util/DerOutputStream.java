/*
 * Writes DER values into the inherited byte buffer, each as tag, length and contents, with lengths
 * encoded by DerValue.writeLength.
 */
package com.fensalor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects DER values; {@link #toByteArray()} returns them one after the other.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /**
     * Writes one value: tag, length and the given contents.
     */
    public void putValue(byte tag, byte[] contents) throws IOException {
        write(tag);
        DerValue.writeLength(this, contents.length);
        write(contents, 0, contents.length);
    }

    public void putInteger(BigInt i) throws IOException {
        // BigInt gives minimal two's-complement bytes, so 128 is written as 0x00 0x80 to stay
        // positive.
        putValue(DerValue.tag_Integer, i.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        putValue(DerValue.tag_OctetString, octets);
    }

    /**
     * Writes a BIT STRING of whole bytes (no unused bits).
     */
    public void putBitString(byte[] bits) throws IOException {
        // The new array starts with a zero byte, the count of unused bits, ahead of the copied
        // bits.
        byte[] v = new byte[bits.length + 1];
        System.arraycopy(bits, 0, v, 1, bits.length);
        putValue(DerValue.tag_BitString, v);
    }

    public void putNull() throws IOException {
        putValue(DerValue.tag_Null, new byte[0]);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        putValue(DerValue.tag_ObjectId, oid.encode());
    }

    public void putDerValue(DerValue value) throws IOException {
        byte[] b = value.toByteArray();
        write(b, 0, b.length);
    }

    public void putSequence(DerValue[] values) throws IOException {
        // The elements are built in a separate buffer first, because the SEQUENCE length must be
        // written before them.
        DerOutputStream body = new DerOutputStream();
        for (DerValue v : values) {
            body.putDerValue(v);
        }
        putValue(DerValue.tag_Sequence, body.toByteArray());
    }
}
