/*
 * A small pool over a non-blocking queue: offer adds at the tail and poll takes from the head,
 * returning null when the pool is empty.
 */
package com.fensalor.util;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UPool<T> {
    private ConcurrentLinkedQueue<T> backQueue;

    public UPool() {
        backQueue = new ConcurrentLinkedQueue<T>();
    }

    public boolean offer(T sc) {
        return backQueue.offer(sc);
    }

    public T poll() {
        return backQueue.poll();
    }
}
