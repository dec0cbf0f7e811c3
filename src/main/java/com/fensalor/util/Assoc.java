package com.fensalor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map whose entries remember their own key, so an entry can be removed without knowing it.
 * Not synchronized.
 */
public class Assoc<K, E extends Assoc.Entry> {

    /** Base class of the values; holds the key the entry was put under. */
    public static class Entry {
        Object key;

        public Entry() {
        }
    }

    private final Map<K, E> map = new HashMap<K, E>();

    public static <K, E extends Entry> Assoc<K, E> make() {
        return new Assoc<K, E>();
    }

    public E get(K key) {
        return map.get(key);
    }

    public E put(K key, E entry) {
        // An entry remembers only the last key it was put under. If it was put under two keys,
        // remove reaches only the second.
        entry.key = key;
        return map.put(key, entry);
    }

    /**
     * Removes the entry from the table; returns it, or null when it is not (or no longer) the
     * entry stored under its key.
     */
    public E remove(E entry) {
        E e = map.get(entry.key);
        // Compared by identity, so removing an entry that was replaced under its key leaves the
        // replacement in place.
        if (e != entry)
            return null;
        map.remove(entry.key);
        // Cleared so the removed entry no longer names a key.
        entry.key = null;
        return e;
    }

    public int size() {
        return map.size();
    }
}
