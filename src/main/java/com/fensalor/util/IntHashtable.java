/*
 * Maps int keys to values by separate chaining: each bucket of a power-of-two array holds a singly
 * linked list of nodes, and new nodes go at the head. The public get, put and remove are
 * synchronized on the instance. put doubles the array once the count passes three quarters of its
 * length, and resize then relinks every node into the new buckets.
 */
package com.fensalor.util;

/**
 * Synchronized hash table with primitive int keys.
 */
public class IntHashtable<V> {
    private static final class Node<V> {
        final int key;
        V value;
        Node<V> next;

        Node(int key, V value, Node<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    private Node<V>[] table = new Node[16];
    private int count;

    public static <V> IntHashtable<V> make() {
        return new IntHashtable<V>();
    }

    /**
     * Folds the high 16 bits into the low ones, then masks; masking only acts as a modulo because
     * the length is always a power of two (16, then doubled). For example, key 0x10001 gives h =
     * 0x10000, which is index 0 of 16.
     */
    private int index(int key, int length) {
        int h = key ^ (key >>> 16);
        return h & (length - 1);
    }

    public synchronized V get(int key) {
        for (Node<V> n = table[index(key, table.length)]; n != null; n = n.next) {
            if (n.key == key)
                return n.value;
        }
        return null;
    }

    /** Returns the previous value for key, or null. */
    public synchronized V put(int key, V value) {
        int i = index(key, table.length);
        for (Node<V> n = table[i]; n != null; n = n.next) {
            if (n.key == key) {
                V old = n.value;
                n.value = value;
                return old;
            }
        }
        table[i] = new Node<V>(key, value, table[i]);
        // With 16 buckets the twelfth entry keeps the size, and the thirteenth (13 > 12) doubles
        // it to 32.
        if (++count > table.length * 3 / 4)
            resize();
        return null;
    }

    public synchronized V remove(int key) {
        int i = index(key, table.length);
        Node<V> prev = null;
        for (Node<V> n = table[i]; n != null; prev = n, n = n.next) {
            if (n.key == key) {
                if (prev == null)
                    table[i] = n.next;
                else
                    prev.next = n.next;
                count--;
                return n.value;
            }
        }
        return null;
    }

    private void resize() {
        Node<V>[] old = table;
        Node<V>[] t = new Node[old.length * 2];
        for (Node<V> head : old) {
            for (Node<V> n = head; n != null; ) {
                Node<V> next = n.next;
                int i = index(n.key, t.length);
                n.next = t[i];
                t[i] = n;
                n = next;
            }
        }
        table = t;
    }
}
