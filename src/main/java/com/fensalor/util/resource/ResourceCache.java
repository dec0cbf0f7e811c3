package com.fensalor.util.resource;

import com.fensalor.server.VMOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Resource cache implementation.
 *
 */
public class ResourceCache {

    // Max cache size is LOG2_SIZE_LIMIT power of 2
    private static final int LOG2_SIZE_LIMIT = 40;

    /**
     * Entry lifecycle: INIT while contents load, then OK or ERROR; the state never returns to
     * INIT.
     */
    private static final int STATE_INIT    = 0;
    private static final int STATE_OK      = 1;
    private static final int STATE_ERROR   = 2;

    // check for resource modification every 5 seconds
    private static final long RESOURCE_CHECK_INTERVAL = 5000;

    // maximum size of the cache
    private long maxsize;

    // current size of the cache
    private long cursize;

    // resource last modified checking interval in milliseconds
    private long checkInterval;

    // cache hash table
    private ConcurrentHashMap<String, CachedResource> cache;

    // cached resources sorted by their size in log2
    private CachedResource[] sorted;

    // maximum sorted index, i.e. largest size log2
    private int sortedMax;

    private MimeTypeJudger mimeTypeJudger;
    
    /** 需要启用gzip压缩处理的mimetype集合 */
    private Set<String> compressionAbleMimeTypeSet = new HashSet<String>();

    /**
     * Create a new ResourceCache.
     * @param maxsize max cache size
     */
    public ResourceCache(long maxsize) {
        this(maxsize, RESOURCE_CHECK_INTERVAL, null,null);
    }

    /**
     * Create a new ResourceCache.
     * @param maxsize max cache size
     * @param checkInterval resource modification checking interval
     */
    public ResourceCache(long maxsize, long checkInterval) {
        this(maxsize, checkInterval, null,null);
    }
    
    /**
     * Create a new ResourceCache.
     * @param maxsize max cache size
     * @param mimeTypeJudger
     * @param compressableMimeTypes compression able mimetype
     */
    public ResourceCache(long maxsize, MimeTypeJudger mimeTypeJudger,String compressableMimeTypes) {
        this(maxsize, RESOURCE_CHECK_INTERVAL, mimeTypeJudger,compressableMimeTypes);
    }
    
    /**
     * Create a new ResourceCache.
     * @param maxsize max cache size
     * @param checkInterval resource modification checking interval
     * @param mimeTypeJudger
     * @param compressableMimeTypes compression able mimetype
     */
    public ResourceCache(long maxsize, long checkInterval,MimeTypeJudger mimeTypeJudger,String compressableMimeTypes) {
        this.maxsize = maxsize;
        this.checkInterval = checkInterval;
        this.cursize = 0;
        this.cache   = new ConcurrentHashMap<String, CachedResource>(512);
        // One bucket per floor(log2(size)); 40 buckets cover sizes below 2^40, more than an int
        // size can reach.
        this.sorted  = new CachedResource[LOG2_SIZE_LIMIT];
        this.sortedMax = 0;
        this.mimeTypeJudger = mimeTypeJudger;
        if(null != compressableMimeTypes){
            // Comma separated; blanks around each type are trimmed, so "text/css, text/html" gives
            // two entries.
            StringTokenizer st = new StringTokenizer(compressableMimeTypes,",");
            while(st.hasMoreTokens()){
                compressionAbleMimeTypeSet.add(st.nextToken().trim());
            }
        }
    }

    /**
     * Reset the resource cache.
     */
    public synchronized void reset() {
        cache.clear();
        int i = sorted.length;
        while (--i >= 0) { sorted[i] = null; }
        cursize = 0;
        sortedMax = 0;
    }

    /**
     * Return max cache size.
     * @return max cache size
     */
    public long getMaxSize() {
        return maxsize;
    }

    /**
     * Return current cache size.
     * @return current cache size
     */
    public long getCurrentSize() {
        return cursize;
    }

    /**
     * Retrieve resource from cache, return null if not.
     * @param name resource name
     * @return CachedResource in cache, null if not
     */
    public CachedResource retrieve(String name) {
        CachedResource entry = lookupEntry(name);
        if (entry == null) {
            return null;
        }

        // Wait for initalization finished, i.e. contents loaded.
        if (entry.state == STATE_INIT) {
            synchronized (entry) {
                ++entry.waiters;
                while (entry.state == STATE_INIT) {
                    try {
                        entry.wait();
                    } catch (InterruptedException ie) {
                        // ignored
                    }
                }
                --entry.waiters;
            }
        }

        if (entry.state != STATE_OK) {
            return null;
        }

        // Check modification time
        long currTime = System.currentTimeMillis();
        // Modification is checked at most once per interval per entry to keep retrieves cheap; the
        // racy time update only risks an extra check.
        if ((currTime - entry.lastCheckTime) > checkInterval) {
            entry.lastCheckTime = currTime;
            if (entry.lastMod != entry.resource.getLastModified()) {
                // Re-check under the entry lock so only one thread marks the entry ERROR and
                // evicts it.
                synchronized (entry) {
                    if (entry.state != STATE_OK) {
                        return null;
                    }
                    entry.state = STATE_ERROR;
                    removeEntry(entry);
                    return null;
                }
            }
        }

        return entry;
    }

    /**
     * Store a resource to cache.
     * @param name resource name
     * @param res the resource to be cached
     * @return CachedResource if cached successed, null if not
     */
    public CachedResource store(String name, Resource res) {
        if (!res.exists() || res.isCollection()) {
            return null;
        }

        // Negative length means unknown or missing, and such resources are not cached.
        int size = res.getContentLength();
        if (size < 0) {
            return null;
        }
        int log2size = log2(size);

        // If the resource size > available cache size, removes
        // resources bigger than the size from cache to make room for it.
        // If the resource size is bigger than max cache size, return.
        // Also note, if the cache is not full, no need to remove,
        // this case will be treated in code below.
        if (cursize + size > maxsize && log2size >= sortedMax) {
            return null;
        }

        // New cached resource
        CachedResource entry = new CachedResource();
        entry.name     = name;
        entry.resource = res;
        entry.size     = size;
        entry.log2size = log2size;
        if (null != res.getContentType()){
            entry.mimeType = res.getContentType();
        }else if (res.getURL() != null && mimeTypeJudger != null) {
            entry.mimeType = mimeTypeJudger.getMimeType(res.getURL().getFile());
        }
        entry.lastMod  = res.getLastModified();
        entry.contents = null;
        entry.lastCheckTime = System.currentTimeMillis();
        entry.state    = STATE_INIT;
        entry.waiters  = 0;

        // Lock this and insert to cache first,
        // if not existing, load resource contents.
        // Note this entry is removed from cache if it fails to load.
        synchronized (this) {
            CachedResource oldEntry = lookupEntry(name);
            if (oldEntry != null) {
                switch (oldEntry.state) {
                // Another thread is already loading this name; this caller falls back to the
                // uncached resource.
                case STATE_INIT:
                    return null;
                case STATE_OK:
                    if (oldEntry.lastMod == res.getLastModified()) {
                        return oldEntry;
                    }
                    // Stale entry: evict it and cache the newer version.
                    removeEntry(oldEntry);
                    break;
                default:
                    return null;
                }
            }

            // Free if necessary to room for new resource
            if (cursize + size > maxsize) {
                if (log2size >= sortedMax) {
                    return null;
                }
                removeEntry(sorted[sortedMax]);
            }

            insertEntry(entry);
        }

        // Loading runs outside the cache lock so other names can be stored meanwhile.
        int state = loadResource(entry, res);
        if (state == STATE_ERROR) {
            removeEntry(entry);
        }

        // Load resource finished, set state, notify waiters if any
        synchronized (entry) {
            entry.state = state;
            if (entry.waiters > 0) {
                entry.notifyAll();
            }
            return (state == STATE_OK) ? entry : null;
        }
    }

    //
    // Inserts the resource into cache and sorted array.
    //
    private synchronized void insertEntry(CachedResource entry) {
        cursize += entry.size;
        cache.put(entry.name, entry);

        // Pushes onto the head of the bucket list; the entry with the newest insertion is evicted
        // first from that bucket.
        entry.next2 = sorted[entry.log2size];
        sorted[entry.log2size] = entry;
        if (entry.log2size > sortedMax) {
            sortedMax = entry.log2size;
        }
    }

    //
    // Removes a cached resource entry from cache and sorted array.
    // Do nothing if the entry is not in bothe cache and sorted array.
    //
    private synchronized void removeEntry(CachedResource entry) {
        // Safe to call for an entry that was already removed: the list walk and map removal each
        // become no-ops.
        CachedResource cur = sorted[entry.log2size];
        CachedResource prev = null;
        while (cur != null && cur != entry) { prev = cur; cur = cur.next2; }

        if (cur != null) {
            if (prev == null) {
                sorted[entry.log2size] = entry.next2;
            } else {
                prev.next2 = entry.next2;
            }
            // Shrink sortedMax to the next non-empty bucket so the store fast-path compares
            // against a real largest size.
            if (entry.log2size == sortedMax) {
                while (sortedMax > 0 && sorted[sortedMax] == null) {
                    --sortedMax;
                }
            }
        }

        // Subtract the size of the entry actually removed from the map, keeping cursize consistent
        // when names are replaced.
        if (cache.remove(entry.name, entry)) {
            cursize -= entry.size;
        }
    }

    //
    // Lookup resource from cache.
    //
    private CachedResource lookupEntry(String name) {
        return cache.get(name);
    }

    //
    // Load resoure contents from resource into entry, returns STATE_OK if
    // succeeded, STATE_ERROR if failed
    //
    private int loadResource(CachedResource entry, Resource res) {
        InputStream in = null;
        int retval;

        try {
            in = res.getInputStream();
            entry.contents = new byte[entry.size];
            int n = 0;
            // read may return fewer bytes than asked; loop until exactly size bytes, failing on
            // early end of stream.
            while (n < entry.size) {
                int count = in.read(entry.contents, n, entry.size - n);
                if (count == -1) {
                    throw new IOException("Unexpected end of file");
                }
                n += count;
            }
            // The gzip copy is kept alongside the raw bytes and is not counted in cursize.
            if (entry.size>0 && VMOptions.isEnablePreCompression() && entry.mimeType != null
            		&& compressionAbleMimeTypeSet.contains(entry.mimeType)) {
            	entry.gzipContents = gzip(entry.contents);
            }
            retval = STATE_OK;
        } catch (Throwable e) {
            retval = STATE_ERROR;
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return retval;
    }
    
    private byte[] gzip(byte[] contents) throws IOException{
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
		try {
			gzipOutputStream.write(contents);
			// finish writes the trailer before the buffer is copied; without it the bytes would be
			// an incomplete gzip stream.
			gzipOutputStream.finish();
			return out.toByteArray();
		} finally {
			gzipOutputStream.close();
		}
    }

    //
    // return floor(log2(num)), 0 if num <= 0
    //
    private static final int log2(long num) {
        if (num <= 0) {
            return 0;
        }
        int retval = -1;
        while (num > 0) {
            ++retval;
            num >>= 1;
        }
        return retval;
    }
}
