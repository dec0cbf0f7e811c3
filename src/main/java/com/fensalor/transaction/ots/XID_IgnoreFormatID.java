/*
 * Map key over a transaction's global id and branch qualifier with the format id left out, so two
 * XIDs differing only in format id map to one entry; XID builds it lazily from its own arrays.
 */
package com.fensalor.transaction.ots;

import java.util.Arrays;

/**
 * Map key of a transaction that compares the global id and branch qualifier only.
 */
public class XID_IgnoreFormatID {
    private final byte[] gtid;
    private final byte[] bqual;
    private final int hash;

    XID_IgnoreFormatID(byte[] gtid, byte[] bqual) {
        this.gtid = gtid;
        this.bqual = bqual;
        // Same formula as XID's hash minus the format id term, computed once because the arrays
        // are stored uncopied.
        this.hash = 31 * Arrays.hashCode(gtid) + Arrays.hashCode(bqual);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof XID_IgnoreFormatID))
            return false;
        XID_IgnoreFormatID other = (XID_IgnoreFormatID) obj;
        return Arrays.equals(gtid, other.gtid) && Arrays.equals(bqual, other.bqual);
    }
}
