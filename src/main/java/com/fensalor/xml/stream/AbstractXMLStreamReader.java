package com.fensalor.xml.stream;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Partial implementation of the XMLStreamReader interface. It implements
 * the methods that can be expressed in terms of the event type and the
 * current text or name.
 *
 * @see javax.xml.stream.XMLStreamReader
 */
public abstract class AbstractXMLStreamReader implements XMLStreamReader
{

    protected AbstractXMLStreamReader()
    {
    }

    /**
     * Retrieves the value of a property. No properties are supported,
     * so null is always returned.
     *
     * @param name The name of the property
     * @return null
     */
    @Override
    public Object getProperty(String name)
    {
        return null;
    }

    /**
     * Tests if there is another event available.
     *
     * @return true unless the current event is END_DOCUMENT
     * @throws XMLStreamException declared by the interface
     */
    @Override
    public boolean hasNext() throws XMLStreamException
    {
        return getEventType() != END_DOCUMENT;
    }

    /**
     * Returns true if the cursor points to a start tag (otherwise false)
     *
     * @return true if the cursor points to a start tag, false otherwise
     */
    @Override
    public boolean isStartElement()
    {
        return getEventType() == START_ELEMENT;
    }

    /**
     * Returns true if the cursor points to an end tag (otherwise false)
     *
     * @return true if the cursor points to an end tag, false otherwise
     */
    @Override
    public boolean isEndElement()
    {
        return getEventType() == END_ELEMENT;
    }

    /**
     * Returns true if the cursor points to a character data event
     *
     * @return true if the cursor points to character data, false otherwise
     */
    @Override
    public boolean isCharacters()
    {
        return getEventType() == CHARACTERS || getEventType() == CDATA;
    }

    /**
     * Returns true if the cursor points to a character data event
     * that consists of all whitespace
     *
     * @return true if the cursor points to all whitespace, false otherwise
     */
    @Override
    public boolean isWhiteSpace()
    {
        // Only CHARACTERS is tested, so CDATA and SPACE events always report false here even when
        // their text is all whitespace.
        if (getEventType() == CHARACTERS) {
            String data = getText();
            int len = data.length();
            // An empty CHARACTERS text skips the loop and counts as whitespace, so the result is
            // true.
            for (int i = 0; i < len; i++) {
                if (!Character.isWhitespace(data.charAt(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A utility function to check if the current event
     * matches the given arguments.
     * If namespaceURI is null it is not checked for equality. If the localName is
     * null it is not checked for equality.
     *
     * @param type         the event type
     * @param namespaceURI the uri to match
     * @param localName    the local name to match
     * @throws javax.xml.stream.XMLStreamException if the required values do not match.
     */
    @Override
    public void require(int type, String namespaceURI, String localName)
        throws XMLStreamException
    {
        // A null namespace URI or local name acts as a wildcard, but the event type must always
        // match exactly.
        if (type != getEventType()
                || (namespaceURI != null && !namespaceURI.equals(getNamespaceURI()))
                || (localName != null && !localName.equals(getLocalName()))) {
            throw new XMLStreamException("Unexpected event state", getLocation());
        }
    }

    /**
     * Reads the content of a text-only element, an exception is thrown if this is not a text-only element.
     * Regardless of value of javax.xml.stream.isCoalescing this method always returns coalesced content.
     * Precondition: the current event is START_ELEMENT. Postcondition: the current event
     * is the corresponding END_ELEMENT.
     *
     * @return the text content of the current element
     * @throws javax.xml.stream.XMLStreamException
     *          if the current event is not a START_ELEMENT or if
     *          a non text element is encountered
     */
    @Override
    public String getElementText()
        throws XMLStreamException
    {
        if (getEventType() != START_ELEMENT) {
            throw new XMLStreamException("Expected start tag", getLocation());
        }
        StringBuffer sbuf = new StringBuffer();
        while (true) {
            // Each pass advances the cursor, so on a normal return the reader sits on the
            // END_ELEMENT that closes the element being read.
            int eventType = next();
            if (eventType == END_DOCUMENT) {
                throw new XMLStreamException("Unexpected end of document");
            }
            // A nested start tag means mixed content, which this method rejects.
            if (isStartElement()) {
                throw new XMLStreamException("Unexpected start tag");
            }
            // Comments and processing instructions are passed over without adding text; entity
            // references add their replacement text.
            if (isCharacters() || getEventType() == ENTITY_REFERENCE) {
                sbuf.append(getText());
            }
            // This test follows the append, so the END_ELEMENT event itself never adds anything to
            // the result.
            if (isEndElement()) {
                break;
            }
        }
        return sbuf.toString();
    }

    /**
     * Skips any white space (isWhiteSpace() returns true), COMMENT, or PROCESSING_INSTRUCTION,
     * until a START_ELEMENT or END_ELEMENT is reached.
     * If other than white space characters, COMMENT, PROCESSING_INSTRUCTION, START_ELEMENT, END_ELEMENT
     * are encountered, an exception is thrown. This method should be used when processing
     * element-only content because the parser is not able to recognize ignorable whitespace if then
     * DTD is missing or not interpreted.
     *
     * @return the event type of the element read (START_ELEMENT or END_ELEMENT)
     * @throws javax.xml.stream.XMLStreamException
     *          if the current event is not white space, COMMENT, PROCESSING_INSTRUCTION,
     *          START_ELEMENT or END_ELEMENT
     */
    @Override
    public int nextTag()
        throws XMLStreamException
    {
        int eventType = next();
        // CDATA is tested with isWhiteSpace(), which only accepts CHARACTERS, so any CDATA section
        // stops the loop and is rejected below.
        while ((eventType == CHARACTERS && isWhiteSpace())
                || (eventType == CDATA && isWhiteSpace())
                || eventType == COMMENT
                || eventType == PROCESSING_INSTRUCTION) {
            eventType = next();
        }
        if (eventType != START_ELEMENT && eventType != END_ELEMENT) {
            throw new XMLStreamException("Expected start or end tag", getLocation());
        }
        return eventType;
    }

    @Override
    public boolean hasName()
    {
        return getEventType() == START_ELEMENT || getEventType() == END_ELEMENT;
    }

    @Override
    public QName getName()
    {
        // QName's constructor does not accept a null namespace URI or prefix, so a missing one
        // becomes the empty string.
        return new QName(checkNull(getNamespaceURI()), getLocalName(), checkNull(getPrefix()));
    }

    @Override
    public QName getAttributeName(int index)
    {
        return new QName(checkNull(getAttributeNamespace(index)),
            getAttributeLocalName(index), checkNull(getAttributePrefix(index)));
    }

    /**
     * Turns null into "" for QName construction. For example, an element with no namespace gives a
     * QName with URI "" and prefix "".
     */
    private static String checkNull(String s)
    {
        return s != null ? s : "";
    }

    @Override
    public boolean hasText()
    {
        // Element and document events have no text; getText() in subclasses may throw for them.
        switch (getEventType()) {
            case CHARACTERS:
            case COMMENT:
            case DTD:
            case CDATA:
            case ENTITY_REFERENCE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public char[] getTextCharacters()
    {
        String value = getText();
        return value.toCharArray();
    }

    /**
     * The start is always taken from the full text, matching getTextStart() returning 0. For
     * example, text "hello" with srcBegin 3 and count 10 cuts count down to 2, copies "lo" and
     * returns 2.
     */
    @Override
    public int getTextCharacters(int srcBegin, char[] dst, int dstBegin, int count)
        throws XMLStreamException
    {
        String text = getText();
        int length = text.length();
        // A start at or past the end fails before copying, so an empty text always throws.
        if (srcBegin >= length) {
            throw new ArrayIndexOutOfBoundsException(srcBegin);
        }
        if (srcBegin + count > length) {
            count = length - srcBegin;
        }
        text.getChars(srcBegin, srcBegin + count, dst, dstBegin);
        return count;
    }

    @Override
    public int getTextStart()
    {
        // getTextCharacters() returns a new array holding only the text, so the text always starts
        // at offset 0.
        return 0;
    }

    @Override
    public int getTextLength()
    {
        String value = getText();
        return value.length();
    }

    /**
     * Return the current location of the processor.
     * No location information is available, so null is returned.
     */
    @Override
    public Location getLocation()
    {
        return null;
    }

    @Override
    public String getVersion()
    {
        return null;
    }

    @Override
    public boolean isStandalone()
    {
        return false;
    }

    @Override
    public boolean standaloneSet()
    {
        return false;
    }

    @Override
    public String getCharacterEncodingScheme()
    {
        return null;
    }

    @Override
    public String getEncoding()
    {
        return null;
    }

    /**
     * Returns a string representation of this stream reader.
     */
    @Override
    public String toString()
    {
        switch (getEventType()) {
            case START_ELEMENT:
                return "[START_ELEMENT: " + getName() + "]";
            case END_ELEMENT:
                return "[END_ELEMENT: " + getName() + "]";
            case PROCESSING_INSTRUCTION:
                return "[PROCESSING_INSTRUCTION: " + getPITarget() + " " + getPIData() + "]";
            case CHARACTERS:
                return "[CHARACTERS: " + getText() + "]";
            case COMMENT:
                return "[COMMENT: " + getText() + "]";
            case SPACE:
                return "[SPACE]";
            case START_DOCUMENT:
                return "[START_DOCUMENT]";
            case END_DOCUMENT:
                return "[END_DOCUMENT]";
            case CDATA:
                return "[CDATA: " + getText() + "]";
            default:
                return "[UNKNOWN]";
        }
    }

}
