package com.fensalor.util;

/**
 * Bounded, thread-safe free list of reusable objects (last in, first out).
 */
public class Pool<T> {
    private final Object[] items;
    private int size;

    /**
     * With capacity 0, get always returns null and put always returns false.
     */
    public Pool(int capacity) {
        items = new Object[capacity];
    }

    /**
     * Takes an object out of the pool; null when the pool is empty.
     */
    public synchronized T get() {
        if (size == 0)
            return null;
        T o = (T) items[--size];
        // The slot is cleared so the pool keeps no reference to an object it has handed out.
        items[size] = null;
        return o;
    }

    /**
     * Puts an object back; returns false (object dropped) when the pool is full.
     */
    public synchronized boolean put(T o) {
        if (size == items.length)
            return false;
        items[size++] = o;
        return true;
    }
}
