package com.fensalor.util;

import java.lang.ref.SoftReference;

/**
 * Pool whose items can be reclaimed by the garbage collector under memory pressure.
 */
public class SoftPool<T> {
    private Pool<SoftReference<T>> pool;

    public SoftPool(int size) {
        pool = new Pool<SoftReference<T>>(size);
    }

    // put an object into pool
    public boolean put(T o) {
        return pool.put(new SoftReference<T>(o));
    }

    // get an object from pool, return null if no available
    public T get() {
        SoftReference<T> ref;
        // References that have already been cleared are discarded, and the loop keeps polling
        // until a live object is found or the pool is empty.
        while((ref = pool.get()) != null) {
            T o = ref.get();
            if (o != null)
                return o;
        }
        return null;
    }
}
