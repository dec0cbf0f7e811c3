/*
 * Keeps a shared, thread-safe pool of heap byte buffers whose size comes from the buffer-size
 * option, so input streams can reuse buffers instead of allocating one for each connection.
 */
package com.fensalor.web.upgraded;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

class ByteBufferPool {
    private ByteBufferPool() {
    }

    static final ConcurrentLinkedQueue<ByteBuffer> CACHED_BUFFER = new ConcurrentLinkedQueue<>();

    /**
     * Called from the poller constructor; it pre-fills the pool with the configured count, which
     * is 20 by default.
     */
    static void init() {
        for (int i = Options.getBufferPoolInitSize(); i > 0; i--) {
            putBuffer(createBuffer());
        }
    }

    static void destroy() {
        CACHED_BUFFER.clear();
    }

    private static ByteBuffer createBuffer() {
        return ByteBuffer.allocate(Options.getBufferSize());
    }

    /**
     * When the pool is empty this allocates a fresh buffer, so callers never get null; the pool
     * only grows through putBuffer.
     */
    static ByteBuffer getBuffer() {
        ByteBuffer buffer = CACHED_BUFFER.poll();
        if (buffer == null) {
            buffer = createBuffer();
        } else {
            buffer.clear();
        }
        return buffer;
    }

    static void putBuffer(ByteBuffer buffer) {
        buffer.clear();
        CACHED_BUFFER.offer(buffer);
    }
}
