/*
 * Persists session bytes in a NewDBM file keyed by session id, keeping each session's expiry time
 * in the record's last-modified time so that expiry scans can compare it with the current clock.
 * removeExpiredSessions and computeExpiredSessions both walk keys from firstkey through nextkey.
 * refresh rebuilds the file with a size limit that the owning service may set, and it does nothing
 * once close has run.
 */
package com.fensalor.web.session;

import com.fensalor.util.NewDBM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileSessionStore extends SessionStoreAbstract {
    private NewDBM sessionDB;
    private int cleanMaxFileSize = 1024;
    private boolean isClosed = false;

    public FileSessionStore(File dir, String name) throws IOException {
        // The database file is the store name plus ".db" inside dir, and missing parent
        // directories are created before it is opened.
        File file = new File(dir, name + ".db");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        sessionDB = new NewDBM(file, 17);
    }

    public byte[] loadSessionData(String id) throws IOException {
        return sessionDB.fetch(id);
    }

    public void storeSessionData(String id, long expiryTime, byte[] data) throws IOException {
        sessionDB.store(id, data, 1);
        // The expiry time, not the current time, goes into the last-modified slot, which is what
        // both expiry scans rely on.
        sessionDB.setLastModifiedTime(id, expiryTime);
    }

    public void removeSessionData(String id) throws IOException {
        sessionDB.delete(id);
    }

    public void removeExpiredSessions() throws IOException {
        long time = System.currentTimeMillis();
        byte[] next = sessionDB.firstkey();
        while (next != null) {
            byte[] key = next;
            // The next key is fetched before the current one may be deleted, so the walk always
            // continues from a key that is still present.
            next = sessionDB.nextkey(next);
            if (sessionDB.getLastModifiedTime(key) < time) {
                sessionDB.delete(key);
            }
        }
    }

    public void close() throws IOException {
        isClosed = true;
        sessionDB.close();
    }

    public List<String> computeExpiredSessions() throws IOException {
        List<String> computeList = new ArrayList<String>();
        long time = System.currentTimeMillis();
        byte[] next = sessionDB.firstkey();
        while (next != null) {
            byte[] key = next;
            next = sessionDB.nextkey(next);
            if (sessionDB.getLastModifiedTime(key) < time) {
                // Keys are decoded as UTF-8, and this method only reports ids without deleting
                // anything.
                computeList.add(new String(key, "UTF8"));
            }
        }
        return computeList;
    }

    public void setCleanMaxFileSize(int cleanMaxFileSize) {
        this.cleanMaxFileSize = cleanMaxFileSize;
    }

    public int getCleanMaxFileSize() {
        return cleanMaxFileSize;
    }

    @Override
    public void refresh() throws IOException {
        try {
            if (!isClosed) {
                // The limit passed is cleanMaxFileSize times 1024 * 1024, so the default 1024
                // passes 1,073,741,824; a failed rebuild is printed, not thrown.
                sessionDB.rebuild(1024 * 1024 * cleanMaxFileSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Collection<String> findAllSessions() {
        List<String> computeList = new ArrayList<String>();
        try {
            byte[] next = sessionDB.firstkey();
            while (next != null) {
                byte[] key = next;
                next = sessionDB.nextkey(next);
                computeList.add(new String(key, "UTF8"));
            }
            return computeList;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only after an IOException, so callers get an empty collection instead of an
        // error.
        return Collections.EMPTY_LIST;
    }
}
