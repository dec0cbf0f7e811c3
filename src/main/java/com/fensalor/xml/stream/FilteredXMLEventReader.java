package com.fensalor.xml.stream;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * Wraps another event reader and exposes only the events the filter accepts. Rejected events are
 * consumed from the wrapped reader as they are skipped, so they are gone for any other user of it.
 */
public class FilteredXMLEventReader implements XMLEventReader
{
    private XMLEventReader reader;
    private EventFilter filter;
    private XMLEvent current;

    FilteredXMLEventReader(XMLEventReader reader, EventFilter filter)
    {
        this.reader = reader;
        this.filter = filter;
    }

    /**
     * Advances the wrapped reader past rejected events until an accepted one is next, so calling
     * it is not side-effect free: it may consume events.
     */
    public boolean hasNext()
    {
        try {
            while (reader.hasNext()) {
                // Peeking first keeps an accepted event in the wrapped reader, so the following
                // nextEvent or peek returns that same event.
                if (filter.accept(reader.peek()))
                    return true;
                reader.nextEvent(); // skip
            }
        } catch (XMLStreamException ex) {
            // a read error is treated as the end of the stream
        }
        return false;
    }

    private boolean skipRejected() throws XMLStreamException
    {
        while (reader.hasNext()) {
            if (filter.accept(reader.peek()))
                return true;
            reader.nextEvent(); // skip
        }
        return false;
    }

    public XMLEvent nextEvent() throws XMLStreamException
    {
        if (skipRejected()) {
            // skipRejected has just left an accepted event at the head of the wrapped reader, so
            // this returns it.
            return current = reader.nextEvent();
        }
        return null;
    }

    /**
     * Iterator form of nextEvent; at the end of the stream it returns null, and a read error is
     * thrown as a RuntimeException.
     */
    public Object next()
    {
        try {
            return nextEvent();
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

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
        return reader.getProperty(name);
    }

    /**
     * Frees any resources associated with this Reader.  This method does not close the
     * underlying input source.
     *
     * @throws XMLStreamException
     *             if there are errors freeing associated resources
     */
    public void close()
        throws XMLStreamException
    {
        reader.close();
    }

    /**
     * Get the value of the next XMLEvent without iterating.
     * @return the next XMLEvent that <code>next()</code>
     * or <code>nextEvent()</code> will return.
     * Returns null if there are no more events.
     */
    public XMLEvent peek()
        throws XMLStreamException
    {
        if (skipRejected()) {
            return reader.peek();
        }
        return null;
    }
    
    public String getElementText()
        throws XMLStreamException
    {
        StringBuffer sbuf = new StringBuffer();
        // The last event returned must be the start element whose text is read.
        XMLEvent e = current;
        if (e == null || !e.isStartElement()) {
            throw new XMLStreamException("expected start tag");
        }
        while (hasNext()) {
            e = peek();
            if (e.isStartElement()) {
                throw new XMLStreamException("unexpected start tag");
            }
            if (e.isCharacters()) {
                // Text split over several character events is joined in order.
                sbuf.append(((Characters)e).getData());
            }
            if (e.isEndElement()) {
                // The end element is consumed, so it becomes the current event.
                nextEvent();
                return sbuf.toString();
            }
            nextEvent();
        }
        throw new XMLStreamException("Unexpected end of document");
    }

    public XMLEvent nextTag()
        throws XMLStreamException
    {
        while (hasNext()) {
            XMLEvent e = nextEvent();
            // Whitespace-only text between tags is skipped; any other text is an error.
            if (e.isCharacters() && !((Characters)e).isWhiteSpace()) {
                throw new XMLStreamException("Unexpected text");
            }
            if (e.isStartElement() || e.isEndElement()) {
                return e;
            }
        }
        throw new XMLStreamException("unexpected end of document");
    }
}
