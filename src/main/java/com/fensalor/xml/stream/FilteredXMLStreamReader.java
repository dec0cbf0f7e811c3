package com.fensalor.xml.stream;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * A reader that skips the events the filter does not accept. It shares its position with the
 * wrapped reader and does not move it until next() is called.
 */
public class FilteredXMLStreamReader extends StreamReaderDelegate {
    private StreamFilter filter;

    public FilteredXMLStreamReader(XMLStreamReader reader, StreamFilter filter) {
        super(reader);
        this.filter = filter;
    }

    /**
     * Moves to the next accepted event, or to the last event of the document.
     */
    public int next() throws XMLStreamException {
        // Always steps at least once, then keeps stepping past rejected events.
        int event = super.next();
        // Stops at the last event even when the filter rejects it, so a rejected final event is
        // still returned.
        while (!filter.accept(getParent()) && super.hasNext())
            event = super.next();
        return event;
    }

    public int nextTag() throws XMLStreamException {
        // Uses the filtered next(), so rejected events are gone before whitespace and comments are
        // skipped.
        int event = next();
        while ((event == XMLStreamConstants.CHARACTERS && isWhiteSpace())
               || (event == XMLStreamConstants.CDATA && isWhiteSpace())
               || event == XMLStreamConstants.SPACE
               || event == XMLStreamConstants.COMMENT
               || event == XMLStreamConstants.PROCESSING_INSTRUCTION)
            event = next();
        // Anything else, such as non-whitespace text, is an error at the current location.
        if (event != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT)
            throw new XMLStreamException("Expected start or end tag", getLocation());
        return event;
    }
}
