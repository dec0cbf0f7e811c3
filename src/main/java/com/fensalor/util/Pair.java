/*
 * Holds two values, either of which may be null, and compares them by value, so equal pairs hash
 * alike and can stand as map keys.
 */
package com.fensalor.util;

/**
 * Immutable pair of two values, usable as a map key.
 */
public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> make(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Pair))
            return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Nulls match only nulls, and otherwise each component's own equals decides; because of
        // instanceof, a subclass of Pair can compare equal.
        return (first == null ? p.first == null : first.equals(p.first))
            && (second == null ? p.second == null : second.equals(p.second));
    }

    public int hashCode() {
        // For example, component hashes 2 and 3 give 2*31+3 = 65, and a null component counts as
        // 0.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
