package com.fensalor.xml.stream;

import com.fensalor.xml.parser.AttributesImpl;
import com.fensalor.xml.parser.Namespaces;
import com.fensalor.xml.parser.StreamParser;
import com.fensalor.xml.reader.Doctype;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.Location;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The implementation of <code>XMLStreamReader</code>.
 */
public class XMLStreamReaderImpl extends AbstractXMLStreamReader
        implements NamespaceContext {
    /**
     * One parser per reader; the reader is single-use and not reopened after close.
     */
    private StreamParser parser = new StreamParser();
    private boolean namespaceAware;
    private int state;
    private Attributes attributes;
    private Namespaces namespaces;

    XMLStreamReaderImpl() {
    }

    /**
     * Namespace-prefix reporting is always switched off, so xmlns attributes are not included in
     * the attribute list. Declarations are read through getNamespaceCount and the methods after it
     * instead.
     */
    void setNamespaceAware(boolean awareness) {
        parser.setNamespaceAware(awareness);
        parser.setNamespacePrefixes(false);
        namespaceAware = awareness;
    }

    void setValidating(boolean validating) {
        parser.setValidating(validating);
    }

    void setCoalescing(boolean coalescing) {
        parser.setCoalescing(coalescing);
    }

    void setXMLResolver(XMLResolver resolver) {
        if (resolver != null) {
            parser.setEntityResolver(
                new EntityResolverXMLResolverAdapter(resolver));
        }
    }

    void setXMLReporter(XMLReporter reporter) {
        if (reporter != null) {
            parser.setErrorHandler(
                new ErrorHandlerXMLReporterAdapter(reporter));
        }
    }

    /**
     * Errors while opening are mapped just as in next(). A SAXParseException keeps its public id,
     * system id, line and column in the Location.
     */
    void open(InputSource is) throws XMLStreamException {
        try {
            parser.open(is);
        }
        catch (SAXParseException ex) {
            Location loc = new LocationImpl(ex.getPublicId(), 
                                            ex.getSystemId(),
                                            ex.getLineNumber(), 
                                            ex.getColumnNumber());
            throw new XMLStreamException(ex.getMessage(), loc, ex);
        }
        catch (SAXException ex) {
            throw new XMLStreamException(ex);
        }
        catch (IOException ex) {
            throw new XMLStreamException(ex);
        }

        // Advances to the first event so getEventType is valid right after construction.
        next();
    }

    /**
     * Closes any resource allocated for the stream.
     */
    public void close() throws XMLStreamException {
        try {
            parser.close();
        }
        catch (IOException ex) {
            throw new XMLStreamException(ex);
        }
    }

    /**
     * Get the value of a feature/property from the underlying implementation
     * @param name The name of the property
     */
    public Object getProperty(String name) {
        if (name.equals("javax.xml.stream.isNamespaceAware"))
            return parser.isNamespaceAware();
        else if (name.equals("javax.xml.stream.isValidating"))
            return parser.isValidating();
        else if (name.equals("javax.xml.stream.isCoalescing"))
            return parser.isCoalescing();
        else
            return null;
    }

    /**
     * Advances the reader to the next parsing event.
     *
     * @return the integer code corresponding to the current parse event
     */
    public int next() throws XMLStreamException {
        try {
            state = parser.next();
        } 
        catch (SAXParseException ex) {
            Location loc = new LocationImpl(ex.getPublicId(),
                                            ex.getSystemId(),
                                            ex.getLineNumber(),
                                            ex.getColumnNumber());
            throw new XMLStreamException(ex.getMessage(), loc, ex);
        }
        catch (SAXException ex) {
            XMLStreamException ex2 = new XMLStreamException(ex);
            if (ex2.getCause() == null)
                ex2.initCause(ex);
            throw ex2;
        } 
        catch (IOException ex) {
            XMLStreamException ex2 = new XMLStreamException(ex);
            if (ex2.getCause() == null)
                ex2.initCause(ex);
            throw ex2;
        }

        // Attributes and namespaces are captured only on tag events. On other events the fields
        // keep the last element's values, so attribute accessors rely on the state checks rather
        // than these fields.
        if (state == START_ELEMENT) {
            attributes = parser.getAttributes();
            namespaces = parser.getNamespaces();
        } 
        else if (state == END_ELEMENT) {
            // End tags refresh namespaces too, because getNamespaceCount is valid on END_ELEMENT
            // as well as START_ELEMENT.
            namespaces = parser.getNamespaces();
        }

        return state;
    }

    /**
     * Get the type of the current event. The return values from this method
     * are defined in the <code>XMLStreamConstants</code> interface.
     */
    public int getEventType() {
        return state;
    }

    /**
     * Once END_DOCUMENT is reached, hasNext returns false; what a further next() does depends on
     * the parser.
     */
    public boolean hasNext() {
        return state != END_DOCUMENT;
    }

    /**
     * Get the URI of the current event. If the current event is a
     * START_ELEMENT or END_ELEMENT this method will return the URI of the
     * current element, <code>null</code> otherwise.
     *
     * @return the URI or null if no URI is associated with the current event
     */
    public String getNamespaceURI() {
        if (namespaceAware && hasName())
            return parser.getURI();
        else
            return null;
    }

    /**
     * Get the local name of the current event. If the current
     * event is a START_ELEMENT or END_ELEMENT this method will return the
     * local name of the current element (the qualified name when not
     * namespace aware), otherwise it throws IllegalStateException.
     *
     * @return the local name
     */
    public String getLocalName() {
        if (!hasName())
            throw new IllegalStateException("Expected start or end tag");

        // When not namespace aware there is no split name, so the full qualified name is returned
        // as the local name, for example "a:b" rather than "b".
        if (namespaceAware)
            return parser.getLocalName();
        else
            return parser.getQName();
    }

    /**
     * Get the prefix of the current event. If the current event is a
     * START_ELEMENT or END_ELEMENT this method will return the
     * prefix of the current element, <code>null</code> otherwise.
     *
     * @return the prefix or null if no prefix is associated with the current
     *  event
     */
    public String getPrefix() {
        // Without namespace awareness the prefix is always null, even for names containing a
        // colon.
        if (namespaceAware && hasName())
            return XMLUtil.prefixOf(parser.getQName());
        else
            return null;
    }

    private void ensureAttributes() {
        if (state != START_ELEMENT)
            throw new IllegalStateException("Expected start tag");
    }

    /**
     * Returns the count of attributes on this START_ELEMENT, this method
     * is only valid on a START_ELEMENT.
     */
    public int getAttributeCount() {
        ensureAttributes();
        return attributes.getLength();
    }

    /**
     * Returns the value of the attribute 
     *
     * @param namespaceURI the namespace of the attribute
     * @param localName the local name of the attribute, cannot be null
     * @return returns the value of the attribute, returns null if not found
     * @throws IllegalStateException if this is not a START_ELEMENT
     */
    public String getAttributeValue(String namespaceURI, String localName) {
        ensureAttributes();

        if (localName == null)
            throw new IllegalArgumentException(
                        "the attribute name cannot be null");

        // A null namespace URI matches by qualified name; otherwise it matches by namespace URI
        // and local name.
        if (namespaceURI == null)
            return attributes.getValue(localName);
        else
            return attributes.getValue(namespaceURI, localName);
    }

    /**
     * Returns the URI for the attribute
     *
     * @param index the position of the attribute
     * @return the URI for the attribute
     */
    public String getAttributeNamespace(int index) {
        ensureAttributes();
        String uri = attributes.getURI(index);
        // An empty URI is reported as null, meaning the attribute has no namespace.
        if (uri != null && uri.length() == 0)
            uri = null;
        return uri;
    }

    /**
     * Returns the localName of the attribute at the provided index
     * @param index the position of the attribute
     */
    public String getAttributeLocalName(int index) {
        ensureAttributes();
        if (namespaceAware)
            return attributes.getLocalName(index);
        else
            return attributes.getQName(index);
    }

    /**
     * Returns the prefix of this attribute at the provided index
     *
     * @param index the position of the attribute
     * @return the XML prefix of the attribute
     */
    public String getAttributePrefix(int index) {
        ensureAttributes();
        if (namespaceAware)
            return XMLUtil.prefixOf(attributes.getQName(index));
        else
            return "";
    }

    /**
     * Returns the XML type of the attribute at the provided index
     *
     * @param index the position of the attribute
     * @return the XML type of the attribute
     */
    public String getAttributeType(int index) {
        ensureAttributes();
        return attributes.getType(index);
    }

    /**
     * Returns the value of the attribute at the index
     *
     * @param index the position of the attribute
     * @return the attribute value
     */
    public String getAttributeValue(int index) {
        ensureAttributes();
        return attributes.getValue(index);
    }

    /**
     * Returns whether the current attribute was explicitly specified
     * in the instance document.
     *
     * @param index the position of the attribute
     * @return true if this value was in the input stream
     */
    public boolean isAttributeSpecified(int index) {
        ensureAttributes();
        // Assumes the parser's attributes are AttributesImpl; a specified value of null means the
        // value came from a DTD default.
        AttributesImpl atts = (AttributesImpl)attributes;
        return atts.getSpecifiedValue(index) != null;
    }

    private void ensureNamespace() {
        if (state != START_ELEMENT && state != END_ELEMENT)
            throw new IllegalStateException("expected start or end element");
    }

    /**
     * Returns the count of namespaces declared on this START_ELEMENT or END_ELEMENT,
     * this method is only valid on a START_ELEMENT or END_ELEMENT.
     *
     * @return returns the number of namespace declarations on this specific element
     * @throws IllegalStateException if this is not a START_ELEMENT
     *  or END_ELEMENT
     */
    public int getNamespaceCount() {
        ensureNamespace();
        return namespaces.getLength();
    }

    /**
     * Returns the namespace Uri declared at the index.
     *
     * @param index the position of the namespace declaration
     * @return returns the namespace uri at the request index
     */
    public String getNamespaceURI(int index) {
        ensureNamespace();
        return namespaces.getNamespaceURI(index);
    }

    /**
     * Returns the prefix for the namespace declared at the index.
     * Returns null if this is the default namespace declaration
     *
     * @param index the position of the namespace declaration
     * @return returns the namespace prefix at the request index
     */
    public String getNamespacePrefix(int index) {
        ensureNamespace();
        String prefix = namespaces.getPrefix(index);
        // The default namespace declaration has an empty prefix from the parser, and it is
        // reported as null.
        if (prefix != null && prefix.length() == 0)
            prefix = null;
        return prefix;
    }

    /**
     * Gets the uri for the given prefix.
     *
     * @param prefix the prefix to get the uri for, cannot be null
     * @return returns the namespace uri that is bound to the prefix in the
     *  current scope
     */
    public String getNamespaceURI(String prefix) {
        // Prefix lookups use the parser's current scope, so the answer changes as the reader moves
        // between elements.
        if (prefix == null)
            throw new IllegalArgumentException("the prefix cannot be null");

        return parser.getNamespaceURI(prefix);
    }

    /**
     * Gets the prefix for the given uri.
     *
     * @param uri get the prefix bound to this namespace uri
     * @return returns the prefix that is bound to the namespace in the
     *  current scope
     * @throws IllegalArgumentException if the uri is null or empty
     */
    public String getPrefix(String uri) {
        if (uri == null || uri.length() == 0) {
            throw new IllegalArgumentException("the URI cannot be null");
        }
        return parser.getPrefix(uri);
    }

    public Iterator getPrefixes(String uri) {
        if (uri == null || uri.length() == 0)
            throw new IllegalArgumentException("the URI cannot be null");

        return parser.getPrefixes(uri);
    }

    public NamespaceContext getNamespaceContext() {
        return this;
    }

    public String getText() {
        if (hasText()) {
            String value = parser.getValue();
            // Text events with no value give an empty string, never null.
            if (value == null) {
                value = "";
            }

            return value;
        } 
        else
            throw new IllegalStateException();
    }

    /**
     * Gets the the text associated with a CHARACTERS, COMMENT or CDATA event.
     * Text starting a "srcBegin" is copied into "dst" starting at "dstBegin".
     * Up to "length" characters are copied.
     *
     * @param srcBegin the offset of the first character in the source array to copy
     * @param dst the destination array
     * @param dstBegin the start offset in the destination array
     * @param length the maximum number of characters to copy
     * @return the number of characters copied
     */
    public int getTextCharacters(int srcBegin, char[] dst, int dstBegin,
                                 int length) throws XMLStreamException {
        if (state == CHARACTERS || state == COMMENT || state == CDATA) {
            // The parser receives an end offset rather than a length. For example srcBegin 4 with
            // length 10 asks for characters 4 up to 14. Other states fall back to the superclass.
            return parser.getChars(srcBegin, srcBegin + length, dst, dstBegin);
        }
        return super.getTextCharacters(srcBegin, dst, dstBegin, length);
    }

    /**
     * Returns the target of a PROCESSING_INSTRUCTION
     *
     * @return the target
     */
    public String getPITarget() {
        if (state != PROCESSING_INSTRUCTION)
            throw new IllegalStateException();

        return parser.getPITarget();
    }

    public String getPIData() {
        if (state != PROCESSING_INSTRUCTION)
            throw new IllegalStateException();

        return parser.getPIData();
    }

    /**
     * Gets the current position of the parser.
     */
    public Location getLocation() {
        // Builds a fresh snapshot each call; the returned Location does not move with the reader.
        Locator pos = parser.getDocumentLocator();
        return new LocationImpl(pos.getPublicId(), 
                                pos.getSystemId(),
                                pos.getLineNumber(), 
                                pos.getColumnNumber());
    }

    /**
     * Returns the xml version declared on the xml declaration
     *
     * @return the XML version
     */
    public String getVersion() {
        return parser.getVersion();
    }

    /**
     * Returns true if this document was standalone
     *
     * @return true if this document is standalone
     */
    public boolean isStandalone() {
        return parser.isStandalone();
    }

    /**
     * Returns true if this document has declared standalone="yes" or no
     * in its xml declaration
     *
     * @return true if standalone was declared in the standalone declaration
     */
    public boolean standaloneSet() {
        return parser.standaloneSet();
    }

    public String getCharacterEncodingScheme() {
        // Reports the same value as getEncoding: what the parser reports as the encoding.
        return parser.getEncoding();
    }

    /**
     * Returns the encoding reported by the parser.
     *
     * @return the XML encoding
     */
    public String getEncoding() {
        return parser.getEncoding();
    }

    public Doctype getDoctype() {
        return parser.getDoctype();
    }
}
