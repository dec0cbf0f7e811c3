package com.fensalor.util.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Cache entry for one resource; the cache holds it both in a name map and in a per-size singly
 * linked list, and readers block on it until loading leaves the initial state.
 */
public final class CachedResource implements Resource {

    String name;                       // resource name, i.e. path
    int index;
    int size;                          // size of the resource
    int log2size;                      // floor(log2(size))
    String mimeType;                   // MIME type of the resource
    long lastMod;                      // timestamp when resource is last modified
    byte[] contents;                   // resource content
    byte[] gzipContents;               // gzip resource content
    /**
     * Not used by the cache code.
     */
    CachedResource next;
    /**
     * Next entry in the same floor(log2(size)) bucket of the cache's sorted array.
     */
    CachedResource next2;              // for sorted array

    volatile long lastCheckTime;       // last time last modified time is checked
    /**
     * Guarded by the entry's own monitor; the loader calls notifyAll only when this is positive.
     */
    int waiters;                       // number of waiters for state to change from STATE_INIT
    volatile int state;                // STATE_INIT, STATE_OK and STATE_ERROR

    public Resource resource;          // underlying resource

    CachedResource() {}

// -- Resource Implementation ----------

    public String getName() {
        return resource.getName();
    }

    public URL getURL() {
        return resource.getURL();
    }

    public File getFile() {
        return resource.getFile();
    }

    public InputStream getInputStream() {
        // A new stream per call over the shared buffer, so concurrent readers do not disturb each
        // other.
        return new ByteArrayInputStream(contents);
    }

    public OutputStream getOutputStream() throws IOException {
        return resource.getOutputStream();
    }

    public int getContentLength() {
        return size;
    }

    public String getContentType() {
        return mimeType;
    }

    public long getLastModified() {
        return lastMod;
    }

    /**
     * Entries are only created for existing, non-collection resources, so these answers are fixed.
     */
    public boolean exists() {
        return true;
    }

    public boolean isCollection() {
        return false;
    }

    public byte[] getContents() {
        return contents;
    }

    public ResourceAttributes getAttributes() {
        return resource.getAttributes();
    }
    
    public byte[] getGzipContents() {
        return gzipContents;
    }
}
