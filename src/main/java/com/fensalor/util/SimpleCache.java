/*
 * Bounded cache over a ConcurrentHashMap with a separate atomic entry count and a sentinel
 * standing in for null keys. When the count reaches capacity, a put evicts whichever entry the
 * map's iterator yields first, not the least recently used one, and a thread that cannot take the
 * eviction lock returns without storing its value.
 */
package com.fensalor.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleCache<K, V> {

    public static <K, V> SimpleCache<K, V> make(int capacity) {
        return new SimpleCache<K, V>(capacity);
    }

    private Lock lock = new ReentrantLock();
    private AtomicInteger size;
    private int capacity;
    private Map<Object, V> cache;

    /**
     * ConcurrentHashMap rejects null keys, so null is mapped to this object in both get and put.
     */
    private static Object NULL_KEY = new Object();

    public SimpleCache(int capacity) {
        this.capacity = capacity;
        this.size = new AtomicInteger(0);
        this.cache = new ConcurrentHashMap<Object, V>(capacity);
    }

    public V get(Object key) {
        if (key == null)
            key = NULL_KEY;
        return cache.get(key);
    }

    public void put(K key, V value) {
        assert (value != null);
        if (size.get() >= capacity) {
            // tryLock does not block, so under contention at capacity the put is dropped.
            if (lock.tryLock()) {
                try {
                    if (size.get() < capacity) {
                        return;
                    }
                    Iterator<Map.Entry<Object, V>> iterator = cache.entrySet().iterator();
                    if (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                        size.decrementAndGet();
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                return;
            }
        }
        V pre = null;
        if (key == null) {
            pre = cache.put(NULL_KEY, value);
        } else {
            pre = cache.put(key, value);
        }
        // Only a new key raises the count; replacing a value leaves it as it was.
        if (pre == null) {
            size.incrementAndGet();
        }
    }

    public void clear() {
        cache.clear();
        size.set(0);
    }



}
