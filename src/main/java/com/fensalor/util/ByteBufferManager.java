package com.fensalor.util;

/**
 * ByteBufferManager is used to manage pools of byte buffers of a
 * certain size.
 */
public class ByteBufferManager {

    /**
     * The size of the buffers managed by this manager object.
     */
    private int allocSize;

    /**
     * The pool of managed buffers.
     */
    private Pool<byte[]> pool;

    /**
     * The default managed buffer size.
     */
    private static final int DEFAULT_ALLOC_SIZE = 0x2000;

    /**
     * The pool size.
     */
    private static final int POOL_SIZE = 0x80;

    /**
     * Creates a new ByteBufferManager object.
     */
    private ByteBufferManager(int allocSize) {
        this.allocSize = allocSize;
        // At most POOL_SIZE (128) free buffers are retained by the pool.
        pool = new Pool<byte[]>(POOL_SIZE);
    }
    
    /**
     * This method is used to allocate a buffer of the manager's
     * buffer size from the buffer pool.
     *
     */
    public byte[] allocBuffer() {
        // Reuses a pooled buffer when one is free; its contents are whatever the last user left.
        byte[] tmp = pool.get();
        if (tmp != null) return tmp;
        return new byte[allocSize];
    }

    /**
     * Return the allocated size.
     *
     * @return allocated size
     */
    public int getAllocSize() {
        return this.allocSize;
    }

    /**
     * This method is used to return a no longer being used byte
     * buffer to the buffer pool.
     *
     */
    public void freeBuffer(byte[] bb) {
        // Only buffers of exactly this manager's size may be returned, so each pool stays uniform.
        if (bb.length != allocSize) {
            throw new IllegalArgumentException();
	}
        pool.put(bb);
    }

    /**
     * The byte buffer managers.
     */
    private static IntHashtable<ByteBufferManager> managers = IntHashtable.make();

    /**
    * Gets a byte buffer manager of default size.
    *
    * @return the byte buffer manager with default buffer size
    */
    public static ByteBufferManager getManager() {
        return getManager(DEFAULT_ALLOC_SIZE);
    }

    /**
     * Gets the byte buffer manager for a given buffer size.
     *
     * @param allocSize buffer size
     * @return the byte buffer manager with allocSize buffer size
     */
    public static ByteBufferManager getManager(int allocSize) {
        // One shared manager per buffer size; locking the table makes concurrent first calls for a
        // size create only one manager.
        synchronized (managers) {
            ByteBufferManager mgr = managers.get(allocSize);
            if (mgr == null) {
                mgr = new ByteBufferManager(allocSize);
                managers.put(allocSize, mgr);
            }
            return mgr;
        }
    }
}
