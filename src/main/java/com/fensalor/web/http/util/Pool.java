/*
 * Keeps reusable byte buffers in unbounded lock-free concurrent queues, so threads can take and
 * return them without locking. The generic pool only passes values through and returns null when
 * empty. Each nested pool is a process-wide singleton that allocates a fresh buffer when its queue
 * is empty. On return, each nested pool keeps only buffers of its own size, except the write pool,
 * which takes any buffer. Read buffers and arrays are 8192 bytes, and write buffers are 48 KiB,
 * heap or direct depending on outputUsingHeapBuffer.
 */
package com.fensalor.web.http.util;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Pool<T> {
    private Queue<T> pool = new ConcurrentLinkedQueue<T>();
    private static final int READ_BUFFER_SIZE = 8192;
    public static final int WRITE_BUFFER_SIZE = 48 * 1024;
    public static final int WRITE_BUFFER_INIT = 50;
    private static boolean outputUsingHeapBuffer = true;

    /**
     * Nothing is created here: an empty queue yields null, and callers must handle that.
     */
    public T get() {
        return pool.poll();
    }

    public boolean offer(T t) {
        return pool.offer(t);
    }

    public static class ByteBufferPool { // read
        private static ByteBufferPool instance = new ByteBufferPool();
        private Queue<ByteBuffer> pool = new ConcurrentLinkedQueue<ByteBuffer>();

        public static ByteBufferPool getInstance() {
            return instance;
        }

        public ByteBuffer get() {
            ByteBuffer bb = pool.poll();
            // A recycled buffer is cleared again so position is 0 and limit equals capacity,
            // however the last user left it.
            if (bb == null)
                bb = ByteBuffer.allocate(READ_BUFFER_SIZE);
            else
                bb.clear();
            return bb;
        }

        public void release(ByteBuffer buffer) {
            // Only 8192-byte buffers are kept; a buffer of any other size is dropped and left to
            // the garbage collector.
            if (buffer.capacity() == READ_BUFFER_SIZE) {
                buffer.clear();
                pool.offer(buffer);
            }
        }

        public void clear() {
            pool.clear();
        }

    }

    static class ByteArrayPool {
        private static ByteArrayPool instance = new ByteArrayPool();
        private Queue<byte[]> pool = new ConcurrentLinkedQueue<byte[]>();

        public static ByteArrayPool getInstance() {
            return instance;
        }

        public byte[] get() {
            byte[] bb = pool.poll();
            if (bb == null)
                bb = new byte[READ_BUFFER_SIZE];
            return bb;
        }

        public void release(byte[] buffer) {
            if (buffer.length == READ_BUFFER_SIZE)
                pool.offer(buffer);
        }

        public void clear() {
            pool.clear();
        }

    }

    public static class WriteByteBufferPool {
        public void startup() {
            // Pre-allocates 50 buffers of 48 KiB, 2400 KiB in total; the queue has no cap, so each
            // call adds another 50.
            for (int i = 0; i < WRITE_BUFFER_INIT; i++)
                pool.offer(allocate());
        }

        public void shutdown() {
            pool.clear();
        }

        private ByteBuffer allocate() {
            ByteBuffer bb;
            if (outputUsingHeapBuffer) {
                bb = ByteBuffer.allocate(WRITE_BUFFER_SIZE);
            } else {
                bb = ByteBuffer.allocateDirect(WRITE_BUFFER_SIZE);
            }
            return bb;
        }

        private static WriteByteBufferPool instance = new WriteByteBufferPool();
        private Queue<ByteBuffer> pool = new ConcurrentLinkedQueue<ByteBuffer>();

        public static WriteByteBufferPool getInstance() {
            return instance;
        }

        public ByteBuffer get() {
            ByteBuffer bb = pool.poll();
            if (bb == null)
                bb = allocate();
            else
                bb.clear();
            return bb;
        }

        /**
         * Unlike the read pools, no size check is made: any buffer returned here is cleared and
         * may be handed out by a later get.
         */
        public void release(ByteBuffer buffer) {
            buffer.clear();
            pool.offer(buffer);
        }

        public void clear() {
            pool.clear();
        }

    }

    public static class DefaultSizeByteArrayPool {
        private static final int DEFAULT_SIZE = 8 * 1024;
        private static final DefaultSizeByteArrayPool instance = new DefaultSizeByteArrayPool();
        private Queue<byte[]> pool = new ConcurrentLinkedQueue<byte[]>();

        private DefaultSizeByteArrayPool() {
        }

        public static DefaultSizeByteArrayPool getInstance() {
            return instance;
        }

        public byte[] get() {
            byte[] bs = pool.poll();
            if (bs == null) {
                bs = new byte[DEFAULT_SIZE];
            }
            return bs;
        }

        public void release(byte[] buffer) {
            byte[] bs = buffer;
            // A ConcurrentLinkedQueue is unbounded and accepts every offer, so the message is
            // printed only for an array that is not 8192 bytes long, which is then discarded.
            if (buffer.length != DEFAULT_SIZE || !pool.offer(bs)) {
                System.err.println("byte buffer not released");
            }
        }
    }
}
