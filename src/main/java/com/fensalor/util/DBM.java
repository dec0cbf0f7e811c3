package com.fensalor.util;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * File-backed key/value store (ndbm-like). Every record keeps the time it was last stored, which
 * callers may also set themselves.
 *
 * <p>Flags of the constructor: 1 opens the file for reading and writing (without it the store
 * is read-only), 16 creates the file when it does not exist (its directory must exist).
 *
 * <p>The file is a log: an 8-byte header ("FDBM", version) followed by records, each written
 * at once when a change is made: PUT (type 1, key length, value length, time, key, value), DEL
 * (type 2, key length, key) and TIME (type 3, key length, time, key). Opening replays the log
 * into an in-memory index of keys; values stay on disk. A torn record at the end (a crash
 * while writing) is dropped. When superseded records take more room than live ones the file is
 * rewritten with the live records only.
 */
public class DBM {
    private static final int INSERT = 0;
    private static final int REPLACE = 1;

    /**
     * Flag bits of the constructor. Other bits are ignored.
     */
    private static final int WRITE = 1;
    private static final int CREATE = 16;

    private static final byte[] MAGIC = {'F', 'D', 'B', 'M', 0, 0, 0, 1};
    private static final byte PUT = 1, DEL = 2, TIME = 3;
    /**
     * The PUT header is type, key length, value length and time: 1 + 4 + 4 + 8 = 17 bytes before
     * the key.
     */
    private static final int PUT_HEAD = 1 + 4 + 4 + 8;
    /**
     * Compaction waits for at least 1 MiB of garbage, so small files are never rewritten.
     */
    private static final long COMPACT_MIN = 1 << 20;

    private static final class Key implements Comparable<Key> {
        final byte[] bytes;

        Key(byte[] bytes) {
            this.bytes = bytes;
        }

        public int compareTo(Key o) {
            // Unsigned order puts byte 0xFF after 0x01. firstkey and nextkey follow this order.
            return Arrays.compareUnsigned(bytes, o.bytes);
        }

        public boolean equals(Object o) {
            return o instanceof Key && Arrays.equals(bytes, ((Key) o).bytes);
        }

        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    private static final class Rec {
        /**
         * File offset of the value bytes. Values are not kept in memory.
         */
        long valuePos;
        int valueLen;
        long time;
    }

    private final File file;
    private final boolean writable;
    private RandomAccessFile raf;
    private final TreeMap<Key, Rec> index = new TreeMap<Key, Rec>();
    /**
     * File offset where the next record goes. On open, any bytes past it are cut from a writable
     * store.
     */
    private long end;
    /**
     * Size of the PUT records of the live keys only. DEL and TIME records and superseded PUTs all
     * count as garbage.
     */
    private long liveBytes;

    public DBM(File file, int flags) throws IOException {
        this.file = file;
        this.writable = (flags & WRITE) != 0;
        if (!file.exists() && (flags & CREATE) == 0)
            throw new FileNotFoundException(file.getPath());
        // Without WRITE a missing file is never created, even when CREATE is given.
        if (!file.exists() && !writable)
            throw new IOException("cannot create a read-only store: " + file);
        raf = new RandomAccessFile(file, writable ? "rw" : "r");
        try {
            load();
        } catch (IOException ex) {
            raf.close();
            throw ex;
        }
    }

    private void load() throws IOException {
        long length = raf.length();
        // An empty file gets the header only when writable. A read-only empty file acts as an
        // empty store.
        if (length == 0) {
            if (writable)
                raf.write(MAGIC);
            end = MAGIC.length;
            return;
        }
        byte[] magic = new byte[MAGIC.length];
        if (length < MAGIC.length)
            throw new IOException("not a DBM file: " + file);
        raf.readFully(magic);
        if (!Arrays.equals(magic, MAGIC))
            throw new IOException("not a DBM file: " + file);
        // Reading continues just past the header, because the channel shares the
        // RandomAccessFile's position.
        java.io.DataInputStream in = new java.io.DataInputStream(
            new java.io.BufferedInputStream(java.nio.channels.Channels.newInputStream(raf.getChannel())));
        long pos = MAGIC.length;
        try {
            while (pos < length) {
                byte type = in.readByte();
                int klen = in.readInt();
                // A key length that cannot fit in the rest of the file ends the replay there, so a
                // garbage tail never causes a huge allocation.
                if (klen < 0 || pos + klen > length)
                    break;
                if (type == PUT) {
                    int vlen = in.readInt();
                    long time = in.readLong();
                    // Example: at pos 8 with klen 3 and vlen 10, the value starts at 8 + 17 + 3 =
                    // 28 and the record ends at 38.
                    if (vlen < 0 || pos + PUT_HEAD + klen + vlen > length)
                        break;
                    byte[] key = new byte[klen];
                    in.readFully(key);
                    // The value is skipped; only its offset is kept.
                    skip(in, vlen);
                    Rec r = new Rec();
                    r.valuePos = pos + PUT_HEAD + klen;
                    r.valueLen = vlen;
                    r.time = time;
                    put(new Key(key), r);
                    pos += PUT_HEAD + klen + vlen;
                } else if (type == DEL) {
                    byte[] key = new byte[klen];
                    in.readFully(key);
                    remove(new Key(key));
                    // A DEL record is type, key length and key: 5 + klen bytes.
                    pos += 1 + 4 + klen;
                } else if (type == TIME) {
                    long time = in.readLong();
                    byte[] key = new byte[klen];
                    in.readFully(key);
                    // A TIME record for a key that is absent, for example one deleted earlier in
                    // the log, is ignored.
                    Rec r = index.get(new Key(key));
                    if (r != null)
                        r.time = time;
                    pos += 1 + 4 + 8 + klen;
                } else {
                    // An unknown type byte is treated as the end of the valid log.
                    break;
                }
            }
        } catch (EOFException ex) {
            // torn record at the end
        }
        // pos advances by whole records only, so end lies just after the last complete record.
        end = pos;
        // The torn tail is cut so the next append does not leave it between records. A read-only
        // store leaves the file untouched.
        if (writable && end < length)
            raf.setLength(end);
    }

    private static void skip(java.io.DataInputStream in, int n) throws IOException {
        while (n > 0) {
            // skip may skip fewer bytes than asked. A return of 0 means end of stream, which is
            // treated as a torn record.
            int s = (int) in.skip(n);
            if (s <= 0)
                throw new EOFException();
            n -= s;
        }
    }

    private void put(Key key, Rec r) {
        Rec old = index.put(key, r);
        if (old != null)
            liveBytes -= PUT_HEAD + key.bytes.length + old.valueLen;
        liveBytes += PUT_HEAD + key.bytes.length + r.valueLen;
    }

    private void remove(Key key) {
        Rec old = index.remove(key);
        if (old != null)
            liveBytes -= PUT_HEAD + key.bytes.length + old.valueLen;
    }

    private void checkOpen(boolean write) throws IOException {
        if (raf == null)
            throw new IOException("DBM closed: " + file);
        if (write && !writable)
            throw new IOException("DBM opened read-only: " + file);
    }

    private void append(byte[] record) throws IOException {
        raf.seek(end);
        raf.write(record);
        end += record.length;
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    /** The value stored under key, or null. */
    public synchronized byte[] fetch(byte[] key) throws IOException {
        checkOpen(false);
        Rec r = index.get(new Key(key));
        if (r == null)
            return null;
        byte[] value = new byte[r.valueLen];
        raf.seek(r.valuePos);
        raf.readFully(value);
        return value;
    }

    public byte[] fetch(String key) throws IOException {
        return fetch(bytes(key));
    }

    /**
     * Stores value under key and sets its time to now.
     *
     * @param mode INSERT (0): only when the key is absent; REPLACE (1): always
     * @return false when mode is INSERT and the key exists
     */
    public synchronized boolean store(byte[] key, byte[] value, int mode) throws IOException {
        checkOpen(true);
        if (mode != INSERT && mode != REPLACE)
            throw new IllegalArgumentException("mode " + mode);
        // The key is copied, so a caller changing its array later does not change the index.
        Key k = new Key(key.clone());
        if (mode == INSERT && index.containsKey(k))
            return false;
        long now = System.currentTimeMillis();
        ByteBuffer b = ByteBuffer.allocate(PUT_HEAD + key.length + value.length);
        b.put(PUT).putInt(key.length).putInt(value.length).putLong(now).put(key).put(value);
        long start = end;
        // If the write fails, end and the index are unchanged, and the next record overwrites any
        // partial bytes because append seeks to end.
        append(b.array());
        Rec r = new Rec();
        r.valuePos = start + PUT_HEAD + key.length;
        r.valueLen = value.length;
        r.time = now;
        put(k, r);
        afterWrite();
        return true;
    }

    public boolean store(String key, byte[] value, int mode) throws IOException {
        return store(bytes(key), value, mode);
    }

    /** Removes key; false when it was not there. */
    public synchronized boolean delete(byte[] key) throws IOException {
        checkOpen(true);
        Key k = new Key(key);
        if (!index.containsKey(k))
            return false;
        ByteBuffer b = ByteBuffer.allocate(1 + 4 + key.length);
        b.put(DEL).putInt(key.length).put(key);
        append(b.array());
        remove(k);
        afterWrite();
        return true;
    }

    public boolean delete(String key) throws IOException {
        return delete(bytes(key));
    }

    /** The first key in key order, or null when the store is empty. */
    public synchronized byte[] firstkey() throws IOException {
        checkOpen(false);
        return index.isEmpty() ? null : index.firstKey().bytes.clone();
    }

    /** The key following key (which need not exist any more), or null at the end. */
    public synchronized byte[] nextkey(byte[] key) throws IOException {
        checkOpen(false);
        // higherKey works even when key itself was deleted, so a loop can delete keys as it walks
        // them.
        Key next = index.higherKey(new Key(key));
        return next == null ? null : next.bytes.clone();
    }

    /** The time of key (last store or setLastModifiedTime), 0 when there is no such key. */
    public synchronized long getLastModifiedTime(byte[] key) throws IOException {
        checkOpen(false);
        Rec r = index.get(new Key(key));
        // A caller may also set the time to 0, and that cannot be told apart from an absent key.
        return r == null ? 0 : r.time;
    }

    /** Sets the time of an existing key; does nothing when there is no such key. */
    public synchronized void setLastModifiedTime(byte[] key, long time) throws IOException {
        checkOpen(true);
        Rec r = index.get(new Key(key));
        if (r == null)
            return;
        ByteBuffer b = ByteBuffer.allocate(1 + 4 + 8 + key.length);
        b.put(TIME).putInt(key.length).putLong(time).put(key);
        // Not followed by afterWrite, so only a later store or delete can start a compaction.
        append(b.array());
        r.time = time;
    }

    public synchronized void close() throws IOException {
        if (raf != null) {
            raf.close();
            // After close, every method except close throws IOException from checkOpen. A second
            // close does nothing.
            raf = null;
        }
    }

    /** Whether the store compacts itself after writes (NewDBM leaves it to rebuild). */
    boolean autoCompact() {
        return true;
    }

    private void afterWrite() throws IOException {
        // Example: end 3,000,008 with 1,000,000 live bytes gives 2,000,000 bytes of garbage. That
        // is over 1 MiB and over the live bytes, so the file is compacted.
        long garbage = end - MAGIC.length - liveBytes;
        if (autoCompact() && garbage > COMPACT_MIN && garbage > liveBytes)
            compact();
    }

    /** Bytes of the file taken by superseded records. */
    synchronized long garbage() {
        return end - MAGIC.length - liveBytes;
    }

    synchronized long fileSize() {
        return end;
    }

    /**
     * Rewrites the file with the live records only (the latest value and time of each key).
     */
    synchronized void compact() throws IOException {
        checkOpen(true);
        // The temporary file sits beside the store, so the move stays within one directory.
        // setLength(0) empties any leftover temporary file.
        File tmp = new File(file.getPath() + ".tmp");
        RandomAccessFile out = new RandomAccessFile(tmp, "rw");
        TreeMap<Key, Rec> moved = new TreeMap<Key, Rec>();
        long pos;
        try {
            out.setLength(0);
            out.write(MAGIC);
            pos = MAGIC.length;
            // Records are written in key order. Each PUT carries its latest time, so no DEL or
            // TIME records are needed.
            for (Map.Entry<Key, Rec> e : index.entrySet()) {
                byte[] key = e.getKey().bytes;
                Rec r = e.getValue();
                byte[] value = new byte[r.valueLen];
                raf.seek(r.valuePos);
                raf.readFully(value);
                ByteBuffer b = ByteBuffer.allocate(PUT_HEAD + key.length + value.length);
                b.put(PUT).putInt(key.length).putInt(value.length).putLong(r.time).put(key).put(value);
                out.write(b.array());
                Rec n = new Rec();
                // Offsets in the new file, computed as the records are written. They are installed
                // only after the move succeeds.
                n.valuePos = pos + PUT_HEAD + key.length;
                n.valueLen = r.valueLen;
                n.time = r.time;
                moved.put(e.getKey(), n);
                pos += b.capacity();
            }
        } finally {
            out.close();
        }
        // The file is closed before the move, because some platforms refuse to replace an open
        // file.
        raf.close();
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Reopened in finally, so the store stays usable even when the move fails.
            raf = new RandomAccessFile(file, "rw");
        }
        // The index is swapped only after the move. If the move fails, the old offsets still point
        // into the old file.
        index.clear();
        index.putAll(moved);
        end = pos;
        // Garbage is zero right after compaction.
        liveBytes = pos - MAGIC.length;
    }
}
