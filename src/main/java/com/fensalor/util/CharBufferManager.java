package com.fensalor.util;

/**
 * Manages a pool of char buffers of one size; the char counterpart of ByteBufferManager.
 */
public class CharBufferManager {

    /**
     * The pool of managed buffers.
     */
    private Pool<char[]> pool;
    
    /**
     * The size of the buffers managed by this manager object.
     */
    private int allocSize;

    /**
     * The default managed buffer size.
     */
    private static final int DEFAULT_ALLOC_SIZE = 0x2000;

    /**
     * The pool size.
     */
    private static final int POOL_SIZE = 0x80;

    /**
     * Creates a new CharBufferManager object.
     */
    private CharBufferManager(int allocSize) {
        this.allocSize = allocSize;
        // At most POOL_SIZE (128) free buffers are retained by the pool.
        pool = new Pool<char[]>(POOL_SIZE);
    }
    
    /**
     * This method is used to allocate a buffer of the manager's
     * buffer size from the buffer pool.
     *
     */
    public char[] allocBuffer() {
        // A reused buffer is not cleared; callers must not rely on it being zeroed.
        char[] tmp = pool.get();
        if (tmp != null) return tmp;
        return new char[allocSize];
    }

    /**
     * This method is used to return a no longer being used char
     * buffer to the buffer pool.
     *
     */
    public void freeBuffer(char[] cb) {
        // Rejects buffers of another length so every pooled buffer matches allocSize.
        if (cb.length != allocSize) {
            throw new IllegalArgumentException();
        }
        pool.put(cb);
    }

    /**
     * The char buffer managers.
     */
    private static IntHashtable<CharBufferManager> managers = IntHashtable.make();

    /**
    * Gets a char buffer manager of default size.
    *
    * @return the char buffer manager with default buffer size
    */
    public static CharBufferManager getManager() {
        return getManager(DEFAULT_ALLOC_SIZE);
    }

    /**
     * Gets the char buffer manager for a given buffer size.
     *
     * @param allocSize buffer size
     * @return the char buffer manager with allocSize buffer size
     */
    public static CharBufferManager getManager(int allocSize) {
        // Synchronized so each size maps to exactly one manager.
        synchronized (managers) {
            CharBufferManager mgr = managers.get(allocSize);
            if (mgr == null) {
                mgr = new CharBufferManager(allocSize);
                managers.put(allocSize, mgr);
            }
            return mgr;
        }
    }
}
