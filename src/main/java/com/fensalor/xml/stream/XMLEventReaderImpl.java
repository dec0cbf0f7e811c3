package com.fensalor.xml.stream;

import com.fensalor.xml.stream.event.XMLEventAllocatorImpl;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.XMLEventAllocator;

/**
 * Default XMLEventReader implementation, base on XMLStreamReader
 * and XMLEventAllocator.
 *
 */
public class XMLEventReaderImpl implements XMLEventReader
{
    private XMLStreamReader reader;
    private XMLEventAllocator allocator;
    private XMLEvent nextEvent;
    private XMLEvent current;

    /**
     * The first event is read at construction time, so the reader always looks one event ahead and
     * peek never touches the stream.
     */
    XMLEventReaderImpl(XMLStreamReader reader, XMLEventAllocator alloc)
        throws XMLStreamException
    {
        this.reader = reader;
        if (alloc == null) {
            this.allocator = new XMLEventAllocatorImpl();
        }
        else {
            // A fresh allocator instance is used rather than the given one, so any state in the
            // allocator is not shared with the caller's allocator.
            this.allocator = alloc.newInstance();
        }
        nextEvent = allocateEvent();
    }

    ////////////////////////////////////////////////////////////////
    //
    // implement XMLEventReader
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Get the next XMLEvent
     * @return the next XMLEvent
     * @throws XMLStreamException
     */
    public XMLEvent nextEvent()
        throws XMLStreamException
    {
        // nextEvent holds the event that is returned now; the stream reader is already positioned
        // on it.
        XMLEvent event = nextEvent;
        if (event == null) {
            throw new XMLStreamException("no more event available.");
        }
        // if end document, just return it.
        if (event.isEndDocument()) {
            nextEvent = null;
        }
        else {
            // move next.
            reader.next();
            // allocate next events.
            nextEvent = allocateEvent();
        }
        return current = event;
    }

    /**
     * Check if there are more events.  Returns true if there are more
     * events and false otherwise.
     * @return true if the event reader has more events, false otherwise
     */
    public boolean hasNext()
    {
        return nextEvent != null;
    }

    /**
     * Get the value of the next XMLEvent without iterating.
     * @return the next XMLEvent that <code>next()</code> or <code>nextEvent()</code>
     * will return.  Returns null if there are no more events.
     */
    public XMLEvent peek() throws XMLStreamException
    {
        return nextEvent;
    }

    /**
     * Reads the content of a text-only element, an exception is thrown if this is
     * not a text-only element.
     * <br /> Precondition: the current event is START_ELEMENT.
     * <br /> Postcondition: the current event is the corresponding END_ELEMENT.
     * @throws XMLStreamException if the current event is not a START_ELEMENT
     * or if a nested start element is encountered
     */
    public String getElementText()
        throws XMLStreamException
    {
        XMLEvent e = current;
        if (e == null || !e.isStartElement()) {
            throw new XMLStreamException("Expected start tag");
        }
        StringBuffer sbuf = new StringBuffer();
        while (hasNext()) {
            e = peek();
            if (e.isStartElement()) {
                throw new XMLStreamException("Unexpected start tag", e.getLocation());
            }
            if (e.isCharacters()) {
                sbuf.append(((Characters)e).getData());
            }
            // The end element is consumed, so it becomes the current event.
            if (e.isEndElement()) {
                nextEvent();
                return sbuf.toString();
            }
            nextEvent();
        }
        throw new XMLStreamException("Unexpected end of document");
    }

    /**
     * Skips events until a START_ELEMENT or END_ELEMENT is reached.
     * If non white space characters are encountered, an exception is thrown.
     *
     * @return the event corresponding to the start or end element
     * @throws javax.xml.stream.XMLStreamException if there are no more events available
     */
    public XMLEvent nextTag() throws XMLStreamException
    {
        while (hasNext()) {
            XMLEvent e = nextEvent();
            if (e.isCharacters() && !((Characters)e).isWhiteSpace()) {
                throw new XMLStreamException("Unexpected text");
            }
            if (e.isStartElement() || e.isEndElement()) {
                return e;
            }
        }
        throw new XMLStreamException("Unexpected end of document");
    }

    /**
     * Returns the next XMLEvent in the stream but as a java Object
     * @return the next XMLEvent or null if there are no more in the stream
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
        try {
            return nextEvent();
        }
        catch (XMLStreamException ex) {
            // no more events: fall through and return null; otherwise report the error
            if (nextEvent != null) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    /**
     * Removes from the underlying collection the last element
     * returned by the iterator.
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the value of a feature/property from the underlying implementation
     * @param name The name of the property
     * @return The value of the property
     * @throws IllegalArgumentException if the property is not supported
     */
    public Object getProperty(String name)
        throws IllegalArgumentException
    {
        // Asking for the allocator property returns this reader's own instance; all other names go
        // to the stream reader.
        if (name.equals("javax.xml.stream.allocator")) {
            return allocator;
        }
        return reader.getProperty(name);
    }

    /**
     * Frees any resources associated with this Reader.  This method does not close the
     * underlying input source.
     * @throws XMLStreamException if there are errors freeing associated resources
     */
    public void close() throws XMLStreamException
    {
        reader.close();
    }

    ////////////////////////////////////////////////////////////////
    //
    // internal utils
    //
    ////////////////////////////////////////////////////////////////

    private XMLEvent allocateEvent() throws XMLStreamException {
        return allocator.allocate(reader);
    }
}
