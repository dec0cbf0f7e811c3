package com.fensalor.jmx.remote.jmxmp.mux;

/**
 * A one-slot box shared between the muxer's protocol handler and the connection server; callers
 * synchronize on their own monitor.
 */
public class ObjectHolder<T> {
    /**
     * No locking here; get and set see each other's values only when every caller holds the same
     * shared monitor.
     */
    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
