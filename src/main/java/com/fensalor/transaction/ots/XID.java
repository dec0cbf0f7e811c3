package com.fensalor.transaction.ots;

import com.fensalor.util.Hex;
import com.fensalor.util.Uuid;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.xa.Xid;

import org.omg.CosTransactions.otid_t;

/**
 * Transaction identifier used as map key, log key and POA object id. A top-level transaction has
 * its global id as branch qualifier too; XA branches keep the global id and get a branch qualifier
 * that starts with the server's TxServerID.
 */
public class XID implements Xid {
    /**
     * Format id of the transactions made by create().
     */
    public static final int FORMAT_ID = 0x46534c52;

    /**
     * Shared by every branch in the JVM, so two branches of one transaction get different
     * qualifiers.
     */
    private static final AtomicLong branchSeq = new AtomicLong();

    private final int formatId;
    private final byte[] gtid;
    private final byte[] bqual;
    /**
     * The arrays are never handed out, since the getters return copies, so this cached hash stays
     * valid.
     */
    private final int hash;
    private XID_IgnoreFormatID ignoreFormatID;

    private XID(int formatId, byte[] gtid, byte[] bqual) {
        // Xid limits both parts to 64 bytes. This also keeps each length within the single byte
        // that toBytes writes.
        if (gtid.length > MAXGTRIDSIZE || bqual.length > MAXBQUALSIZE)
            throw new IllegalArgumentException("Xid too long");
        this.formatId = formatId;
        this.gtid = gtid;
        this.bqual = bqual;
        this.hash = 31 * (31 * formatId + Arrays.hashCode(gtid)) + Arrays.hashCode(bqual);
    }

    /**
     * A new top-level transaction id.
     */
    public static XID create() {
        byte[] gtid = Uuid.create().toByteArray();
        // The branch qualifier is a separate array with the same bytes as the global id.
        return new XID(FORMAT_ID, gtid, gtid.clone());
    }

    public static XID create(int formatId, byte[] gtid, byte[] bqual) {
        return new XID(formatId, gtid.clone(), bqual.clone());
    }

    /**
     * A new branch of the transaction gtid; the branch qualifier is the prefix followed by a
     * sequence number.
     */
    public static XID createBranch(XID gtid, byte[] prefix) {
        // Example: sequence 26 gives the suffix "_1a", and the prefix "srv1" then gives "srv1_1a".
        byte[] seq = ("_" + Long.toHexString(branchSeq.incrementAndGet())).getBytes();
        byte[] bqual = new byte[Math.min(prefix.length + seq.length, MAXBQUALSIZE)];
        // A prefix that is too long is cut so the suffix always fits. With a 3-byte suffix, only
        // 61 bytes of prefix are kept.
        int n = Math.min(prefix.length, bqual.length - seq.length);
        System.arraycopy(prefix, 0, bqual, 0, n);
        System.arraycopy(seq, 0, bqual, n, seq.length);
        return new XID(gtid.formatId, gtid.gtid, bqual);
    }

    /**
     * The otid's tid holds the global id followed by bqual_length bytes of branch qualifier.
     */
    public static XID importOtid(otid_t otid) {
        // Example: a 20-byte tid with bqual_length 4 gives a 16-byte global id and a 4-byte
        // qualifier.
        int glen = otid.tid.length - otid.bqual_length;
        return new XID(otid.formatID, Arrays.copyOfRange(otid.tid, 0, glen),
                Arrays.copyOfRange(otid.tid, glen, otid.tid.length));
    }

    public static XID importXid(Xid xid) {
        // An XID is returned as it is. Any other Xid implementation is copied.
        if (xid instanceof XID)
            return (XID) xid;
        return create(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    /**
     * Reads the form written by toBytes.
     */
    public static XID importXid(byte[] bytes) {
        if (bytes == null || bytes.length < 6)
            throw new IllegalArgumentException("Not an XID");
        // Big-endian. The & 0xFF stops each byte from being sign-extended.
        int formatId = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        int glen = bytes[4] & 0xFF;
        int blen = bytes[5] & 0xFF;
        // Example: a 16-byte global id with a 4-byte qualifier needs exactly 26 bytes. Input with
        // extra or missing bytes is rejected.
        if (bytes.length != 6 + glen + blen)
            throw new IllegalArgumentException("Not an XID");
        return new XID(formatId, Arrays.copyOfRange(bytes, 6, 6 + glen),
                Arrays.copyOfRange(bytes, 6 + glen, 6 + glen + blen));
    }

    /**
     * Format id (4 bytes, big-endian), the two lengths (1 byte each), global id, branch qualifier.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[6 + gtid.length + bqual.length];
        bytes[0] = (byte) (formatId >> 24);
        bytes[1] = (byte) (formatId >> 16);
        bytes[2] = (byte) (formatId >> 8);
        bytes[3] = (byte) formatId;
        bytes[4] = (byte) gtid.length;
        bytes[5] = (byte) bqual.length;
        System.arraycopy(gtid, 0, bytes, 6, gtid.length);
        System.arraycopy(bqual, 0, bytes, 6 + gtid.length, bqual.length);
        return bytes;
    }

    public otid_t otid() {
        byte[] tid = new byte[gtid.length + bqual.length];
        System.arraycopy(gtid, 0, tid, 0, gtid.length);
        System.arraycopy(bqual, 0, tid, gtid.length, bqual.length);
        return new otid_t(formatId, bqual.length, tid);
    }

    /**
     * Built lazily without synchronization. Two threads may each build one, and the two compare
     * equal.
     */
    public XID_IgnoreFormatID getXidIgnoreFormatID() {
        if (ignoreFormatID == null)
            ignoreFormatID = new XID_IgnoreFormatID(gtid, bqual);
        return ignoreFormatID;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return gtid.clone();
    }

    public byte[] getBranchQualifier() {
        return bqual.clone();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Another Xid implementation is never equal, even with the same values. Convert it with
        // importXid first.
        if (!(obj instanceof XID))
            return false;
        XID other = (XID) obj;
        return formatId == other.formatId && Arrays.equals(gtid, other.gtid)
                && Arrays.equals(bqual, other.bqual);
    }

    @Override
    public String toString() {
        return Integer.toHexString(formatId) + ":" + Hex.toHexString(gtid) + ":" + Hex.toHexString(bqual);
    }
}
