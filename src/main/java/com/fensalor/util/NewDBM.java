package com.fensalor.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * DBM whose file is compacted on request (rebuild) rather than after writes.
 */
public class NewDBM extends DBM {

    public NewDBM(File file, int flags) throws IOException {
        super(file, flags);
    }

    /**
     * Returning false turns off compaction after writes; rebuild is then the only way the file is
     * compacted.
     */
    boolean autoCompact() {
        return false;
    }

    public void setLastModifiedTime(String key, long time) throws IOException {
        // The key is stored as its UTF-8 bytes.
        setLastModifiedTime(key.getBytes(StandardCharsets.UTF_8), time);
    }

    /**
     * Rewrites the file with the live records only when it has grown beyond maxSize bytes and
     * holds superseded records.
     */
    public synchronized void rebuild(int maxSize) throws IOException {
        // Both conditions must hold: a large file without superseded records is left alone.
        if (fileSize() > maxSize && garbage() > 0)
            compact();
    }
}
