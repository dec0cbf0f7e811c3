/*
 * An Enumeration with no elements: hasMoreElements is always false and nextElement always throws
 * NoSuchElementException.
 */
package com.fensalor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration without elements.
 */
public final class EmptyEnumerator implements Enumeration<Object> {
    /**
     * Sole instance; the constructor is private.
     */
    public static final Enumeration EMPTY = new EmptyEnumerator();

    private EmptyEnumerator() {
    }

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        throw new NoSuchElementException();
    }
}
