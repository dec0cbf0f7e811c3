/*
 * Tests the DBM key-value file and its NewDBM variant in a temporary folder. Each test stores,
 * fetches, deletes and walks keys, closes the file and reopens it to check what persisted,
 * including after the end of the file is cut off. The second constructor argument is 17 when the
 * file is first made; with 1 an existing file opens but a missing one throws
 * FileNotFoundException. NewDBM adds rebuild, which compacts the file once it passes a size limit.
 */
package com.fensalor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBMTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Walks all keys by passing each key to nextkey until it returns null.
     */
    private static List<String> keys(DBM db) throws Exception {
        List<String> keys = new ArrayList<String>();
        for (byte[] k = db.firstkey(); k != null; k = db.nextkey(k))
            keys.add(new String(k, "UTF-8"));
        return keys;
    }

    @Test
    public void storeFetchDeleteIterateSurviveReopen() throws Exception {
        File f = new File(tmp.getRoot(), "timers.db");
        DBM db = new DBM(f, 17);
        assertNull(db.firstkey());
        // The last store argument picks the mode: with 0 a key that exists is kept, so the second
        // store of "a" returns false and "1" stays; with 1 it is replaced, so "b" becomes "22".
        assertTrue(db.store("b".getBytes(), "2".getBytes(), 0));
        assertTrue(db.store("a", "1".getBytes(), 0));
        assertTrue(db.store("c".getBytes(), "3".getBytes(), 1));
        assertFalse("insert must not replace", db.store("a", "x".getBytes(), 0));
        assertTrue(db.store("b".getBytes(), "22".getBytes(), 1));
        assertTrue(db.delete("c".getBytes()));
        // Deleting a key that is already gone returns false; the String overloads take the key as
        // text.
        assertFalse(db.delete("c"));
        // The last-modified time is kept per key and read back after the reopen.
        db.setLastModifiedTime("a".getBytes(), 12345L);
        db.close();

        db = new DBM(f, 17);
        assertEquals("[a, b]", keys(db).toString());
        assertArrayEquals("1".getBytes(), db.fetch("a"));
        assertArrayEquals("22".getBytes(), db.fetch("b".getBytes()));
        assertNull(db.fetch("c"));
        assertEquals(12345L, db.getLastModifiedTime("a".getBytes()));
        // deleting the current key while walking, as the expiry sweeps do
        for (byte[] k = db.firstkey(); k != null; ) {
            byte[] key = k;
            // The next key is taken before the current one is deleted, so the walk goes on from a
            // key that still exists.
            k = db.nextkey(k);
            db.delete(key);
        }
        assertNull(db.firstkey());
        db.close();
        // Opening with 1 works because the file now exists, and it is empty after the loop.
        assertNull(new DBM(f, 1).firstkey());
    }

    @Test
    public void tornLastRecordIsDropped() throws Exception {
        File f = new File(tmp.getRoot(), "users.db");
        DBM db = new DBM(f, 17);
        db.store("u1", "one".getBytes(), 0);
        db.store("u2", "two".getBytes(), 0);
        db.close();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        // Cutting 2 bytes tears the record for u2; on reopen it is dropped and u1 kept, and u3,
        // stored after that, is still readable after the next reopen.
        raf.setLength(raf.length() - 2);
        raf.close();
        db = new DBM(f, 1);
        assertEquals("[u1]", keys(db).toString());
        db.store("u3", "three".getBytes(), 0);
        db.close();
        db = new DBM(f, 1);
        assertEquals("[u1, u3]", keys(db).toString());
        assertArrayEquals("three".getBytes(), db.fetch("u3"));
        db.close();
    }

    @Test
    public void withoutCreateFlagAMissingFileIsAnError() throws Exception {
        try {
            new DBM(new File(tmp.getRoot(), "missing.db"), 1);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void newDbmRebuildShrinksFileAndKeepsData() throws Exception {
        File f = new File(tmp.getRoot(), "sessions.db");
        NewDBM db = new NewDBM(f, 17);
        byte[] data = new byte[1000];
        for (int i = 0; i < 50; i++)
            db.store("s1", data, 1);
        db.store("s2", "x".getBytes(), 1);
        db.setLastModifiedTime("s2", 777L);
        long before = f.length();
        // With the limit one byte above the current length rebuild changes nothing. With 1024, the
        // file that 50 stores of a 1000-byte s1 value had grown shrinks below 1200 bytes, while
        // each key's last value and s2's time are kept.
        db.rebuild((int) before + 1);
        assertEquals("below the limit nothing happens", before, f.length());
        db.rebuild(1024);
        assertTrue(f.length() < 1200);
        db.store("s3", "y".getBytes(), 0);
        db.close();

        db = new NewDBM(f, 17);
        assertEquals("[s1, s2, s3]", keys(db).toString());
        assertEquals(1000, db.fetch("s1").length);
        assertEquals(777L, db.getLastModifiedTime("s2".getBytes()));
        db.close();
    }
}
