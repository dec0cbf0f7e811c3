/*
 * Stores session data in two LevelDB databases under the same key: one maps a session id to its
 * bytes, the other maps it to an eight-byte big-endian expiry time. Writes and removals touch both
 * databases. Expiry scans read only the timestamp database, while findAllSessions reads only the
 * data database. Native errors are wrapped in IOException.
 */
package com.fensalor.web.session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteOptions;

public class LDBSessionStore extends SessionStoreAbstract {

    private DB sessionDb;
    private DB tsDb;

    public LDBSessionStore(File dir, String name, Options op) throws IOException {
        // Each store name yields two database directories, the name plus "_data_ldb" and the name
        // plus "_ts_ldb", both opened with the same Options.
        File sessionPath = new File(dir, name + "_data_ldb");
        File tsPath = new File(dir, name + "_ts_ldb");
        sessionDb = JniDBFactory.factory.open(sessionPath, op);
        tsDb = JniDBFactory.factory.open(tsPath, op);
    }

    @Override
    public byte[] loadSessionData(String id) throws IOException {
        try {
            return sessionDb.get(JniDBFactory.bytes(id));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void storeSessionData(String id, long expiryTime, byte[] data) throws IOException {
        byte[] key = JniDBFactory.bytes(id);
        boolean putDataSuccess = false;
        boolean putTsSuccess = false;
        try {
            sessionDb.put(key, data);
            putDataSuccess = true;
            tsDb.put(key, longToBytes(expiryTime));
            putTsSuccess = true;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // If the data was written but the timestamp was not, the data entry is deleted so that
            // no session is left without an expiry time for the scans to find. A failure of that
            // cleanup is ignored, and the original error still propagates.
            if (putDataSuccess && !putTsSuccess) {
                try {
                    sessionDb.delete(key);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void removeSessionData(String id) throws IOException {
        byte[] key = JniDBFactory.bytes(id);
        Exception error = null;
        // Both deletes are tried even when the first fails; if both fail, only the second error is
        // thrown.
        try {
            sessionDb.delete(key);
        } catch (Exception e) {
            error = e;
        }
        try {
            tsDb.delete(key);
        } catch (Exception e) {
            error = e;
        }
        if (error != null) {
            throw new IOException(error);
        }
    }

    @Override
    public List<String> computeExpiredSessions() throws IOException {
        // 获取ts的迭代器
        DBIterator it = tsDb.iterator();
        List<String> list = new ArrayList<String>();
        long current = System.currentTimeMillis();
        try {
            while (it.hasNext()) {
                Map.Entry<byte[], byte[]> entry = it.next();
                long value = bytesToLong(entry.getValue());
                // Only expiry times strictly before now are listed, so an expiry equal to the
                // current millisecond is kept.
                if (value < current) {
                    list.add(JniDBFactory.asString(entry.getKey()));
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                // The iterator holds native resources, so it is closed in every case, and errors
                // from closing it are dropped.
                it.close();
            } catch (Exception e) {

            }
        }
        return list;
    }

    @Override
    public void close() throws IOException {
        Exception error = null;
        try {
            this.sessionDb.close();
        } catch (Exception e) {
            error = e;
        }
        try {
            // The second database is closed even if the first close fails, and the last error
            // wins.
            this.tsDb.close();
        } catch (Exception e) {
            error = e;
        }
        if (error != null) {
            throw new IOException(error);
        }
    }

    @Override
    public void removeExpiredSessions() throws IOException {
        long current = System.currentTimeMillis();
        DBIterator tsIt = tsDb.iterator();
        try {
            while (tsIt.hasNext()) {
                Map.Entry<byte[], byte[]> entry = tsIt.next();
                long value = bytesToLong(entry.getValue());
                if (value < current) {
                    // The data entry is deleted first and the timestamp entry is then removed
                    // through the iterator. A failure between the two leaves the timestamp behind,
                    // so a later scan tries again.
                    sessionDb.delete(entry.getKey());
                    tsIt.remove();
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                tsIt.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void refresh() throws IOException {
        // synced delete of a placeholder key in both databases
        byte[] key = JniDBFactory.bytes("1qazXSW@");
        WriteOptions op = new WriteOptions();
        // With sync on, each delete returns only after LevelDB has written it through to disk.
        op.sync(true);
        try {
            this.sessionDb.delete(key, op);
            this.tsDb.delete(key, op);
        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    @Override
    public Collection<String> findAllSessions() {
        // Keys are read from the data database, not the timestamp database, and iteration errors
        // propagate without being wrapped.
        DBIterator it = sessionDb.iterator();
        List<String> list = new ArrayList<String>();
        try {
            while (it.hasNext()) {
                Map.Entry<byte[], byte[]> entry = it.next();
                list.add(JniDBFactory.asString(entry.getKey()));
            }
        } finally {
            try {
                it.close();
            } catch (Exception e) {

            }
        }
        return list;
    }

    /**
     * Encodes the value big-endian, highest byte first: 258 becomes 0,0,0,0,0,0,1,2.
     */
    private static final byte[] longToBytes(long x) {
        final byte[] b = new byte[8];
        b[0] = (byte) (x >>> 56);
        b[1] = (byte) (x >>> 48);
        b[2] = (byte) (x >>> 40);
        b[3] = (byte) (x >>> 32);
        b[4] = (byte) (x >>> 24);
        b[5] = (byte) (x >>> 16);
        b[6] = (byte) (x >>> 8);
        b[7] = (byte) (x >>> 0);
        return b;
    }

    private static final long bytesToLong(byte[] b) {
        // This is the inverse of longToBytes. Each byte is masked with 0xff so that a byte of -1
        // adds 255 instead of sign-extending, and the array must hold at least eight bytes.
        return ((((long) b[0] & 0xff) << 56) + (((long) b[1] & 0xff) << 48) +
                (((long) b[2] & 0xff) << 40) + (((long) b[3] & 0xff) << 32) +
                (((long) b[4] & 0xff) << 24) + (((long) b[5] & 0xff) << 16) +
                (((long) b[6] & 0xff) << 8) + ((long) b[7] & 0xff));
    }

}
