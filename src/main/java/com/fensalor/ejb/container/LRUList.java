package com.fensalor.ejb.container;

/**
 * Circular doubly linked list with a header sentinel; header.next is the most recent entry,
 * header.prev the least.
 */
public class LRUList
{
    private Context header = new Context(null, null);
    private int size;

    /**
     * Constructs an empty LRUList.
     */
    public LRUList()
    {
        header.next = header.prev = header;
    }

    public int size()
    {
        return size;
    }

    /**
     * Linear scan, O(size).
     */
    public boolean contains(Context e)
    {
        for(Context i = header.next; i != header; i = i.next)
            if(i == e)
                return true;
        return false;
    }

    /**
     * Returns the most recently accessed object or null if the
     * list is empty.
     */
    public Context getMost()
    {
        if(size == 0)
            return null;
        return header.next;
    }

    /**
     * Returns the least recently accessed object or null if the
     * list is empty.
     */
    public Context getLeast()
    {
        if(size == 0)
            return null;
        return header.prev;
    }

    /**
     * Returns an object that is accessed just after this one or
     * null if none.
     */
    public Context getNext(Context e)
    {
        Context ret = e.next;
        if(ret == header)
            return null;
        return ret;
    }

    /**
     * Returns an object that is accessed just before this one or
     * null if none.
     */
    public Context getPrevious(Context e)
    {
        Context ret = e.prev;
        if(ret == header)
            return null;
        return ret;
    }

    public void
    add(Context e)
    {
        assert e != header;
        // An entry can be in only one list at a time; remove() clears its links so it can be added
        // again.
        assert e.next == null && e.prev == null;
        e.prev = header;
        e.next = header.next;
        header.next.prev = e;
        header.next = e;
        size++;
    }

    public void remove(Context e)
    {
        assert e != header;
        assert e.next != null && e.prev != null;
        e.prev.next = e.next;
        e.next.prev = e.prev;
        e.prev = e.next = null;
        size--;
    }

    public void update(Context e)
    {
        // Moves the entry to the front; an entry already first is left alone.
        if(e.prev != header){
            remove(e);
            add(e);
        }
    }
}
