package com.fensalor.ejb.portable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Result of a multi-object finder: a serializable list that is at the same time an Enumeration
 * over its elements, so it can be returned for a finder declared to return either
 * java.util.Collection or java.util.Enumeration.
 */
public class ObjectCollection extends ArrayList<Object> implements Enumeration<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Never reset, so the Enumeration view passes over the list once. It is not transient, so a
     * serialized copy resumes at the same position.
     */
    private int cursor;

    public ObjectCollection() {
    }

    public void addElement(Object obj) {
        add(obj);
    }

    public boolean hasMoreElements() {
        // Compares against the current size, so elements added after the end was reached are still
        // enumerated.
        return cursor < size();
    }

    public Object nextElement() {
        if (cursor >= size())
            throw new NoSuchElementException();
        return get(cursor++);
    }
}
