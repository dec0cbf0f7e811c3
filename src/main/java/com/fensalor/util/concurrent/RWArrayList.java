/*
 * Wraps an ArrayList behind a ReentrantReadWriteLock, so lookups and copies run under the shared
 * read lock while every change runs under the exclusive write lock. Many readers can therefore run
 * at once. size, isEmpty, iterator and listIterator take no lock and hand out the backing list's
 * own iterators. A caller walking the list while others write should hold r_lock for the whole
 * loop, since the ArrayList iterator throws ConcurrentModificationException when it sees a change.
 */
package com.fensalor.util.concurrent;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RWArrayList<E> extends AbstractList<E> implements List<E>, RandomAccess {
	/**
	 * Each constructor builds a new ArrayList for this field, and the collection constructor
	 * copies c into it.
	 */
	private ArrayList<E> v;
	private Lock r;
	private Lock w;

	private RWArrayList(ArrayList<E> v) {
		this.v = v;
		// Both locks come from one lock pair, so a writer waits for all readers and readers wait
		// for a writer.
		ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
		r = rw.readLock();
		w = rw.writeLock();
	}

	public RWArrayList(int initialCapacity) {
		this(new ArrayList<E>(initialCapacity));
	}

	public RWArrayList() {
		this(new ArrayList<E>());
	}

	public RWArrayList(Collection<? extends E> c) {
		this(new ArrayList<E>(c));
	}

	/**
	 * Public so callers can hold a lock across several calls; every lock needs a matching unlock,
	 * and a thread holding the read lock that calls w_lock waits forever, since the read lock
	 * cannot be upgraded.
	 */
	public void r_lock() {
		r.lock();
	}

	public void r_unlock() {
		r.unlock();
	}

	public void w_lock() {
		w.lock();
	}

	public void w_unlock() {
		w.unlock();
	}

	/**
	 * Read without a lock, so the value may be stale next to a concurrent write.
	 */
	public int size() {
		return v.size();
	}

	public boolean isEmpty() {
		return v.isEmpty();
	}

	public boolean contains(Object o) {
		r_lock();
		try {
			return v.contains(o);
		} finally {
			r_unlock();
		}
	}

	public Iterator<E> iterator() {
		return v.iterator();
	}

	public Object[] toArray() {
		r_lock();
		try {
			return v.toArray();
		} finally {
			r_unlock();
		}
	}

	public <T> T[] toArray(T[] a) {
		r_lock();
		try {
			return v.toArray(a);
		} finally {
			r_unlock();
		}
	}

	public boolean add(E o) {
		w_lock();
		try {
			return v.add(o);
		} finally {
			w_unlock();
		}
	}

	public boolean remove(Object o) {
		w_lock();
		try {
			return v.remove(o);
		} finally {
			w_unlock();
		}
	}

	public boolean containsAll(Collection<?> c) {
		r_lock();
		try {
			return v.containsAll(c);
		} finally {
			r_unlock();
		}
	}

	public boolean addAll(Collection<? extends E> c) {
		w_lock();
		try {
			return v.addAll(c);
		} finally {
			w_unlock();
		}
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		w_lock();
		try {
			return v.addAll(index, c);
		} finally {
			w_unlock();
		}
	}

	public boolean removeAll(Collection<?> c) {
		w_lock();
		try {
			return v.removeAll(c);
		} finally {
			w_unlock();
		}
	}

	public boolean retainAll(Collection<?> c) {
		w_lock();
		try {
			return v.retainAll(c);
		} finally {
			w_unlock();
		}
	}

	public void clear() {
		w_lock();
		try {
			v.clear();
		} finally {
			w_unlock();
		}
	}

	public E get(int index) {
		r_lock();
		try {
			return v.get(index);
		} finally {
			r_unlock();
		}
	}

	/**
	 * The write lock is reentrant, so a caller already holding w_lock can call this and the other
	 * mutators.
	 */
	public E set(int index, E element) {
		w_lock();
		try {
			return v.set(index, element);
		} finally {
			w_unlock();
		}
	}

	public void add(int index, E element) {
		w_lock();
		try {
			v.add(index, element);
		} finally {
			w_unlock();
		}
	}

	/**
	 * An index out of range throws IndexOutOfBoundsException, and the finally block still releases
	 * the write lock.
	 */
	public E remove(int index) {
		w_lock();
		try {
			return v.remove(index);
		} finally {
			w_unlock();
		}
	}

	public int indexOf(Object o) {
		r_lock();
		try {
			return v.indexOf(o);
		} finally {
			r_unlock();
		}
	}

	public int lastIndexOf(Object o) {
		r_lock();
		try {
			return v.lastIndexOf(o);
		} finally {
			r_unlock();
		}
	}

	public ListIterator<E> listIterator() {
		return v.listIterator();
	}

	public ListIterator<E> listIterator(int index) {
		return v.listIterator(index);
	}
}
