/*
 * Log sequence number that pairs a sequence number with an offset, orders them first by sequence
 * number and then by offset, and serializes them as eight little-endian bytes with the offset
 * first.
 */
package com.fensalor.transaction.ots;

public class LSN {
    static final int SIZEOF = 8;        // sizeof(int) + sizeof(int)
    /**
     * ORIGIN, with both parts -1, is the sentinel that isOrigin tests for; FIRST is sequence 1 at
     * offset 0.
     */
    static final LSN ORIGIN = new LSN(-1, -1);
    static final LSN FIRST  = new LSN(1, 0);

    int sn;                 // sequence no
    int offset;

    LSN(int sn, int offset) {
        this.sn = sn;
        this.offset = offset;
    }

    /**
     * Reads the layout written by toBytes, four bytes of offset least significant first and then
     * four of sn, so bytes 10 00 00 00 02 00 00 00 give offset 16 and sn 2; at least eight bytes
     * must follow index.
     */
    LSN(byte[] bytes, int index) {
        offset = 0;
        // Masking with 0xFF stops sign extension, so a byte of -1 adds 255 instead of setting
        // every high bit.
        offset |= (bytes[index++] & 0xFF);
        offset |= ((bytes[index++] & 0xFF) << 8);
        offset |= ((bytes[index++] & 0xFF) << 16);
        offset |= ((bytes[index++] & 0xFF) << 24);
        sn = 0;
        sn |= (bytes[index++] & 0xFF);
        sn |= ((bytes[index++] & 0xFF) << 8);
        sn |= ((bytes[index++] & 0xFF) << 16);
        sn |= ((bytes[index++] & 0xFF) << 24);
    }

    /**
     * Writes eight bytes at index and returns SIZEOF so the caller can advance its position;
     * ORIGIN writes eight 0xFF bytes.
     */
    int toBytes(byte[] bytes, int index) {
        bytes[index++] = (byte)offset;
        bytes[index++] = (byte)(offset >> 8);
        bytes[index++] = (byte)(offset >> 16);
        bytes[index++] = (byte)(offset >> 24);
        bytes[index++] = (byte)sn;
        bytes[index++] = (byte)(sn >> 8);
        bytes[index++] = (byte)(sn >> 16);
        bytes[index++] = (byte)(sn >> 24);
        return SIZEOF;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + offset;
        result = prime * result + sn;
        return result;
    }

    boolean isOrigin() {
        return sn == -1 && offset == -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LSN other = (LSN) obj;
        if (offset != other.offset)
            return false;
        if (sn != other.sn)
            return false;
        return true;
    }

    /**
     * Comparison is signed, so ORIGIN sorts below FIRST, and (2,0) is greater than (1,500) because
     * sn is compared first.
     */
    boolean greaterThan(LSN lsn) {
        return sn > lsn.sn || (sn == lsn.sn && offset > lsn.offset);
    }

    boolean lessThan(LSN lsn) {
        return sn < lsn.sn || (sn == lsn.sn && offset < lsn.offset);
    }
}
