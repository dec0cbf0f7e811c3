/*
 * Intrusive circular doubly linked list: elements subclass Entry and carry their own links and
 * owner, and a sentinel header closes the ring so no link is ever null while an entry is attached.
 * Entry methods do the linking and keep the owner's size in step, and the Sequence methods start
 * from the header. An entry with a null owner is detached, and append and prepend refuse anything
 * else, which keeps each entry in at most one sequence. No method synchronizes.
 */
package com.fensalor.util;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Sequence，是一个双向链表。
 * 相同的对象不能同时加到不同的链表里。
 */
public class Sequence<E extends Sequence.Entry> extends AbstractCollection<E> {
    /**
     * The entry itself is the list node, so removing it needs no search when its owner is known.
     */
    public static class Entry<E extends Entry> {
        transient Sequence<E> owner; // owner sequence
        transient E next;     // next node in sequence
        transient E previous; // previous node in sequence

        //get next item, or null if end of sequence
        public E next() {
            // Comparing against the header turns the ring into a null-terminated walk; next() and
            // previous() rely on the entry being attached.
            if (next == owner.header)
                return null;
            else return next;
        }

        // get previous item, or null if end of sequence
        public E previous() {
            if (previous == owner.header)
                return null;
            else return previous;
        }

        // remove this entry, return next entry
        public E remove() {
            // 链表头
            if(this == owner.header) {
                return null;
            }
            // Computed before the links are cleared below; the last entry yields null instead of
            // the header.
            E result = next == owner.header ? null : next;
            previous.next = next;
            next.previous = previous;
            previous = null;
            next = null;
            owner.size--;
            // Clearing owner lets the entry be added to any sequence again.
            owner = null;
            return result;
        }
        //remove the item before this one, if any
        public void removeBefore() {
            // On the first entry the previous link is the header, whose remove returns null
            // without changing anything.
            previous.remove();
        }

        //remove the item after this one, if any
        public void removeAfter() {
            next.remove();
        }

        // append new entry after this entry, return new entry
        public E append(E e) {
            // Rejects an entry already attached anywhere, including to this sequence.
            if (e.owner != null) throw new IllegalArgumentException();
            e.owner = owner;
            e.previous = this;
            e.next = next;
            // The old neighbour is saved before this.next is overwritten; afterwards it points
            // back to the new entry.
            Entry next = this.next;
            this.next = e;
            next.previous = e;
            owner.size++;
            return e;
        }

        //append new entry before this entry, return new entry
        public E prepend(E e) {
            if (e.owner != null) throw new IllegalArgumentException();
            e.owner = owner;
            e.next = this;
            e.previous = previous;
            Entry previous = this.previous;
            this.previous = e;
            previous.next = e;
            owner.size++;
            return e;
        }
    }

    transient Entry header;
    transient int size;

    /**
     * The empty ring has the header pointing to itself; its owner is set so append and prepend
     * called on the header can find the sequence.
     */
    public Sequence() {
        header = new Entry<E>();
        header.next = header.previous = header;
        header.owner = this;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    //return first Entry
    public E first() {
        if (size == 0)
            return null;
        return (E) header.next;
    }

    //return last Entry
    public E last() {
        if (size == 0)
            return null;
        return (E) header.previous;
    }

    // 检索并删除此链表的第一个元素，如果这个链表没有元素，
    // 则返回 null。
    public E removeFirst() {
        if (size == 0)
            return null;
        Entry e = header.next;
        // The removed entry is returned, not the successor that remove() yields.
        e.remove();
        return (E) e;
    }

    // 检索并删除此链表的最后一个元素，如果这个链表没有元素,
    // 则返回 null。
    public E removeLast() {
        if (size == 0)
            return null;
        Entry e = header.previous;
        e.remove();
        return (E) e;
    }

    public E addFirst(E e) {
        // Appending after the header puts the entry first; prepending before it in addLast puts it
        // last, since the header follows the last entry.
        return (E) header.append(e);
    }

    public E addLast(E e) {
        return (E) header.prepend(e);
    }

    // 判断是否是链表里的entry
    public boolean contains(Object o) {
        if(o == null)
            return false;
        for (Entry e = header.next(); e != null; e = e.next()) {
            // Matches by equals, so the result depends on how the entry class defines equality.
            if (o.equals(e))
                return true;
        }
        return false;
    }

    public boolean add(E o) {
        header.prepend(o);
        return true;
    }

    public boolean remove(Object o) {
        if(o == null)
            return false;
        // An entry owned here is unlinked directly; anything else falls back to a linear equals
        // scan.
        if(o instanceof Entry) {
            Entry e = (Entry) o;
            if(e.owner == this) { // entry 的属主是this，直接删除
                e.remove();
                return true;
            }
        }
        // 是不是同一个链表里的Entry
        for (Entry e = header.next; e != header; e = e.next) {
            if (o.equals(e)) {
                e.remove();
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // Each entry is detached so it can join another sequence; size is reset once rather than
        // per entry.
        for (Entry e = header.next; e != header; ) {
            Entry next = e.next;
            e.previous = null;
            e.next = null;
            e.owner = null;
            e = next;
        }
        header.next = header.previous = header;
        size = 0;
    }

    public Iterator<E> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<E> {
        /**
         * The successor is read before an entry is returned, so removing the returned entry does
         * not break the walk.
         */
        private Entry next = header.next;
        private Entry lastReturned;

        public boolean hasNext() {
            return next != header;
        }

        public E next() {
            if (next == header)
                throw new NoSuchElementException();
            lastReturned = next;
            next = next.next;
            return (E) lastReturned;
        }

        public void remove() {
            if (lastReturned == null)
                throw new IllegalStateException();
            lastReturned.remove();
            // Cleared so a second remove without an intervening next throws.
            lastReturned = null;
        }
    }

    /**
     * Moves every entry onto the end of target in order; for this [a,b] and target [x], target
     * becomes [x,a,b] and 2 is returned.
     */
    public int drainTo(Sequence<? super E> target) {
        if (target == null)
            throw new NullPointerException();
        if (target == this)
            throw new IllegalArgumentException();
        if (size == 0)
            return 0;
        // make all entry points to new sequence
        for (Entry e = header.next; e != header; e = e.next) {
            e.owner = target;
        }
        header.previous.next = target.header;
        // target.header.previous is read here and in the next step before being overwritten, so
        // these four assignments must stay in this order.
        header.next.previous = target.header.previous;
        target.header.previous.next = header.next;
        target.header.previous = header.previous;

        header.next = header.previous = header;
        int count = size;
        target.size += size;
        size = 0;
        return count;
    }
    // drain all entries into a Collection
    public int drainTo(Collection<? super E> c) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        if (size == 0)
            return 0;
        int result = size;
        // make all entry points to null
        for (Entry e = header.next; e != header; ) {
            Entry next = e.next;
            e.owner = null;
            e.previous = null;
            e.next = null;
            ((Collection) c).add(e);
            e = next;
        }
        header.next = header.previous = header;
        size = 0;
        return result;
    }

    public void copyTo(Collection<? super E> c) {
        if (c == null)
            throw new NullPointerException();
        // add all entry to collection
        for (Entry e = header.next; e != header; e = e.next) {
            // Entries stay linked here, so adding them to another Sequence would be rejected for
            // already having an owner.
            c.add((E) e);
        }
    }

    public Object toArray()[] {
        Object[] result = new Object[size];
        int i = 0;
        for (Entry e = header.next; e != header; e = e.next)
            result[i++] = e;
        return result;
    }

    public <T> T[] toArray(T[] a) {
        // A too-small array is replaced by a new one of the same component type; a larger one gets
        // null after the last element.
        if (a.length < size)
            a = (T[]) Array.newInstance(
                    a.getClass().getComponentType(), size);
        int i = 0;
        Object[] result = a;
        for (Entry e = header.next; e != header; e = e.next)
            result[i++] = e;
        if (a.length > size)
            a[size] = null;
        return a;
    }
}
