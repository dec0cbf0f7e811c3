package com.fensalor.util;

import java.nio.ByteBuffer;

/**
 * Pool of direct byte buffers of one size. A request for more than that size gets a direct
 * buffer of its own, which release does not keep.
 */
public class DirectBufferPool {
    private static final int BUFFER_SIZE = 0x2000;
    private static final int POOL_SIZE = 0x80;

    private static final Pool<ByteBuffer> pool = new Pool<ByteBuffer>(POOL_SIZE);

    private DirectBufferPool() {
    }

    /**
     * Returns a cleared buffer of the pool size.
     */
    public static ByteBuffer getDirectBuffer() {
        ByteBuffer buf = pool.get();
        if (buf == null)
            buf = ByteBuffer.allocateDirect(BUFFER_SIZE);
        buf.clear();
        return buf;
    }

    /**
     * Returns a cleared buffer whose limit is the given size.
     */
    public static ByteBuffer getDirectBuffer(int size) {
        ByteBuffer buf = size <= BUFFER_SIZE ? getDirectBuffer() : ByteBuffer.allocateDirect(size);
        // A small request still gets the full pooled capacity; for size 100 the limit is 100, so
        // callers must use remaining(), not capacity().
        buf.limit(size);
        return buf;
    }

    public static void releaseDirectBuffer(ByteBuffer buf) {
        // Only buffers of exactly the pooled capacity go back, so an oversized buffer from
        // getDirectBuffer(int) is simply dropped.
        if (buf != null && buf.isDirect() && buf.capacity() == BUFFER_SIZE)
            pool.put(buf);
    }
}
