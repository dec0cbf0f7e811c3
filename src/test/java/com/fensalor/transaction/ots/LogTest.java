/*
 * Tests the transaction log and XID identifiers. The first test writes two records with forced
 * writes, reopens the log under a temporary server root and reads them back. It then cuts the end
 * off the page file and checks that only the intact record survives. The second test converts an
 * XID branch to bytes and to an otid and back, and checks how equality depends on the branch and
 * the format id.
 */
package com.fensalor.transaction.ots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.server.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(Vector<byte[]> records, int i) {
        return new String(records.get(i));
    }

    @Test
    public void recordsSurviveReopenAndATornLastRecordIsDropped() throws Exception {
        // The server root is set before the Log is built; the page file checked below sits under
        // it at logs/tx/page_001.log.
        Config.setServerRoot(tmp.getRoot().getPath());
        Log log = new Log();
        log.write(Log.WRITE_MODE_FORCE, "one".getBytes(), (byte) 0);
        log.write(Log.WRITE_MODE_FORCE, "two".getBytes(), (byte) 0);
        // Closing before reopening makes the second Log read the records back from the file.
        log.closeFile(false);

        log = new Log();
        Vector<byte[]> records = log.getLogRecords();
        assertEquals(2, records.size());
        // getLogRecords returns records newest first, so "two", written last, is at index 0.
        assertEquals("two", text(records, 0));
        assertEquals("one", text(records, 1));
        log.closeFile(false);

        // a crash in the middle of writing the last record
        File page = new File(tmp.getRoot(), "logs/tx/page_001.log");
        RandomAccessFile raf = new RandomAccessFile(page, "rw");
        // Cutting 5 bytes leaves the last record, "two", incomplete; it is dropped on reading and
        // "one" is kept.
        raf.setLength(page.length() - 5);
        raf.close();
        records = new Log().getLogRecords();
        assertEquals(1, records.size());
        assertEquals("one", text(records, 0));
    }

    @Test
    public void xidRoundTripsThroughItsBytesAndOtid() throws Exception {
        XID xid = XID.create();
        XID branch = XID.createBranch(xid, "server1".getBytes("UTF-8"));
        assertEquals(branch, XID.importXid(branch.toBytes()));
        assertEquals(branch, XID.importOtid(branch.otid()));
        assertEquals(branch.hashCode(), XID.importXid(branch.toBytes()).hashCode());
        assertArrayEquals(xid.getGlobalTransactionId(), branch.getGlobalTransactionId());
        assertTrue(new String(branch.getBranchQualifier(), "UTF-8").startsWith("server1"));
        // Two branches made from the same name are not equal, so the qualifier holds more than the
        // name bytes.
        assertFalse(branch.equals(XID.createBranch(xid, "server1".getBytes("UTF-8"))));

        byte[] gtid = xid.getGlobalTransactionId();
        // other reuses the global id as its qualifier and has format id 7; equals tells it apart
        // from xid, yet getXidIgnoreFormatID gives the same value for both.
        XID other = XID.create(7, gtid, gtid);
        assertFalse(xid.equals(other));
        assertEquals(xid.getXidIgnoreFormatID(), other.getXidIgnoreFormatID());
    }
}
