package com.fensalor.xml.stream;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * An implementation of StAX's XMLInputFactory.
 */
public class XMLInputFactoryImpl extends XMLInputFactory {
    /**
     * Defaults apply to every reader opened afterwards: namespace processing on, validation and
     * coalescing off. Changes affect only readers created after the change, because
     * openStreamReader copies the values at creation time.
     */
    private boolean namespaceAware = true;
    private boolean validating = false;
    private boolean coalescing = false;
    /**
     * A null resolver, reporter or allocator means none is installed. The reader setters ignore
     * null, so the parser keeps its own defaults.
     */
    private XMLResolver resolver;
    private XMLReporter reporter;
    private XMLEventAllocator allocator;

    /**
     * Creates an XMLStreamReader for a Reader.
     *
     * @param reader the reader used for reading data
     */
    public XMLStreamReader createXMLStreamReader(Reader reader)
            throws XMLStreamException
    {
        InputSource is = new InputSource(reader);
        return openStreamReader(is);
    }

    /**
     * Creates an XMLStreamReader for a StreamSource or DOMSource.
     *
     * @param source the Source used for reading data
     */
    public XMLStreamReader createXMLStreamReader(Source source)
        throws XMLStreamException
    {
        // A DOMSource is walked directly as a node tree and is never parsed. The namespace,
        // validation, coalescing, resolver and reporter settings of this factory therefore do not
        // apply to it.
        if (source instanceof DOMSource)
            return new DOMStreamReader(((DOMSource)source).getNode());

        // Every other Source, including StreamSource and SAXSource, is converted to a SAX
        // InputSource and parsed. A Source that cannot be converted gives a null InputSource here.
        InputSource is = SAXSource.sourceToInputSource(source);
        return openStreamReader(is);
    }

    /**
     * Creates an XMLStreamReader from an InputStream.
     *
     * @param stream the InputStream used for reading data
     */
    public XMLStreamReader createXMLStreamReader(InputStream stream)
        throws XMLStreamException
    {
        InputSource is = new InputSource(stream);
        return openStreamReader(is);
    }

    /**
     * Creates an XMLStreamReader for a InputStream.
     *
     * @param stream the InputStream used for reading data
     * @param encoding the character encoding of the InputStream
     */
    public XMLStreamReader createXMLStreamReader(InputStream stream,
                                                 String encoding)
        throws XMLStreamException
    {
        InputSource is = new InputSource(stream);
        // A null encoding leaves the InputSource without an explicit encoding, so detection falls
        // to the parser.
        is.setEncoding(encoding);
        return openStreamReader(is);
    }

    /**
     * Creates an XMLStreamReader for an InputStream.
     */
    public XMLStreamReader createXMLStreamReader(String systemId,
                                                 InputStream stream)
        throws XMLStreamException
    {
        InputSource is = new InputSource(stream);
        // The system id lets relative references in the document, such as an external DTD, be
        // resolved against it. It is also reported in parse error locations.
        is.setSystemId(systemId);
        return openStreamReader(is);
    }

    /**
     * Creates an XMLStreamReader for a Reader.
     *
     * @param reader the reader used for reading data
     */
    public XMLStreamReader createXMLStreamReader(String systemId,
                                                 Reader reader)
        throws XMLStreamException
    {
        InputSource is = new InputSource(reader);
        is.setSystemId(systemId);
        return openStreamReader(is);
    }

    /**
     * Creates an XMLEventReader for a Reader.
     *
     * @param reader the reader used for reading data
     */
    public XMLEventReader createXMLEventReader(Reader reader)
        throws XMLStreamException
    {
        XMLStreamReader xsr = createXMLStreamReader(reader);
        return createXMLEventReader(xsr);
    }

    /**
     * Creates an XMLEventReader for a Reader.
     *
     * @param reader the reader used for reading data
     */
    public XMLEventReader createXMLEventReader(String systemId, Reader reader)
        throws XMLStreamException
    {
        XMLStreamReader xsr = createXMLStreamReader(systemId, reader);
        return createXMLEventReader(xsr);
    }

    /**
     * Creates an XMLEventReader for an XMLStreamReader.
     *
     * @param reader the XMLStreamReader
     */
    public XMLEventReader createXMLEventReader(XMLStreamReader reader)
        throws XMLStreamException
    {
        // Every event reader wraps a stream reader, so the stream reader's configuration carries
        // through. A null allocator is passed as is, and the event reader decides what a missing
        // allocator means.
        return new XMLEventReaderImpl(reader, allocator);
    }

    /**
     * Creates an XMLEventReader for a Source or DOMSource.
     *
     * @param source the Source used for reading data
     */
    public XMLEventReader createXMLEventReader(Source source)
        throws XMLStreamException
    {
        XMLStreamReader xsr = createXMLStreamReader(source);
        return createXMLEventReader(xsr);
    }

    /**
     * Creates an XMLEventReader from an InputStream.
     *
     * @param stream the InputStream used for reading data
     */
    public XMLEventReader createXMLEventReader(InputStream stream)
        throws XMLStreamException
    {
        XMLStreamReader xsr = createXMLStreamReader(stream);
        return createXMLEventReader(xsr);
    }

    /**
     * Creates an XMLEventReader from an InputStream.
     *
     * @param stream the InputStream used for reading data
     * @param encoding the character encoding of the InputStream
     */
    public XMLEventReader createXMLEventReader(InputStream stream,
                                               String encoding)
        throws XMLStreamException
    {
        XMLStreamReader xsr = createXMLStreamReader(stream, encoding);
        return createXMLEventReader(xsr);
    }

    /**
     * Creates an XMLEventReader from an InputStream.
     *
     * @param systemId the system id of this input stream
     * @param stream the InputStream used for reading data
     */
    public XMLEventReader createXMLEventReader(String systemId,
                                               InputStream stream)
        throws XMLStreamException
    {
        XMLStreamReader xsr = createXMLStreamReader(systemId, stream);
        return createXMLEventReader(xsr);
    }

    /**
     * Creates a filtered event reader of an XMLStreamReader.
     *
     * @param reader the XMLStreamReader thats events need filtering
     * @param filter the filter implementation
     * @return the filtered XMLStreamReader
     * @throws XMLStreamException
     */
    public XMLStreamReader createFilteredReader(XMLStreamReader reader,
                                                StreamFilter filter)
        throws XMLStreamException
    {
        // Filtering happens lazily around the given reader; the reader is wrapped, not copied, so
        // both share one position.
        return new FilteredXMLStreamReader(reader, filter);
    }

    /**
     * Creates a filtered event reader of an XMLEventReader.
     *
     * @param reader the XMLEventReader thats events need filtering
     * @param filter the filter implementation
     * @return the filtered XMLEventReader
     * @throws XMLStreamException
     */
    public XMLEventReader createFilteredReader(XMLEventReader reader,
                                               EventFilter filter)
        throws XMLStreamException
    {
        return new FilteredXMLEventReader(reader, filter);
    }

    /**
     * Creates and opens an InputSource.
     */
    private XMLStreamReader openStreamReader(InputSource source)
        throws XMLStreamException
    {
        // The order matters. All settings must be applied before open(), because open() starts
        // parsing and already advances to the first event.
        XMLStreamReaderImpl reader = new XMLStreamReaderImpl();
        reader.setNamespaceAware(namespaceAware);
        reader.setValidating(validating);
        reader.setCoalescing(coalescing);
        reader.setXMLResolver(resolver);
        reader.setXMLReporter(reporter);
        reader.open(source);
        return reader;
    }

    public XMLResolver getXMLResolver() {
        return resolver;
    }

    /**
     * Sets the XMLResolver created XMLEventReader and XMLStreamReader will use
     * to resolve external parts.
     *
     * @param resolver the resolver to use to resolve references
     */
    public void setXMLResolver(XMLResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Gets the error reporter to be used by instances of XMLStreamReader and
     * XMLEventReader created by this instance of the XMLInputFactory
     */
    public XMLReporter getXMLReporter() {
        return reporter;
    }

    /**
     * Sets the error reporter to be used by instances of XMLStreamReader and
     * XMLEventReader created by this instance of the XMLInputFactory
     *
     * @param reporter the error reporter for reporting non fatal errors
     */
    public void setXMLReporter(XMLReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Gets this factories <code>XMLEventAllocator</code>.
     */
    public XMLEventAllocator getEventAllocator() {
        return allocator;
    }

    /**
     * Sets the XMLEventAllocator that instances of XMLEventReader created
     * by this instance of the XMLInputFactory will use.  The default value
     * is null.
     *
     * @param allocator the XMLEventAllocator
     */
    public void setEventAllocator(XMLEventAllocator allocator) {
        this.allocator = allocator;
    }

    /**
     * Allows the user to set specific feature/property on the underlying
     * implementation.
     *
     * @param name the name of the property to set
     * @param value the value of the property to set
     */
    public void setProperty(String name, Object value)
        throws IllegalArgumentException
    {
        // The value must be a Boolean for the three flags, or else the cast throws
        // ClassCastException; a null value throws NullPointerException. The object properties
        // accept null, which clears them.
        if (name.equals("javax.xml.stream.isNamespaceAware")) {
            // Only affects readers opened after this call; existing readers keep their settings.
            namespaceAware = ((Boolean)value).booleanValue();
        }
        else if (name.equals("javax.xml.stream.isValidating")) {
            validating = ((Boolean)value).booleanValue();
        }
        else if (name.equals("javax.xml.stream.isCoalescing")) {
            coalescing = ((Boolean)value).booleanValue();
        }
        else if (name.equals("javax.xml.stream.resolver")) {
            // The object properties go through the public setters, so subclasses overriding them
            // see property-based changes too.
            setXMLResolver((XMLResolver)value);
        }
        else if (name.equals("javax.xml.stream.reporter")) {
            setXMLReporter((XMLReporter)value);
        }
        else if (name.equals("javax.xml.stream.allocator")) {
            setEventAllocator((XMLEventAllocator)value);
        }
        else {
            // Unknown names are rejected instead of ignored, matching isPropertySupported; the two
            // lists must stay in step.
            throw new IllegalArgumentException(
                "The property is not supported");
        }
    }

    /**
     * Get the particular property requested for in the underlying
     * implementation of this interface.
     *
     * @param name the name of the property
     */
    public Object getProperty(String name) throws IllegalArgumentException {
        // Boolean.TRUE and Boolean.FALSE are returned so callers always get the shared constant
        // rather than a new object.
        if (name.equals("javax.xml.stream.isNamespaceAware")) {
            return namespaceAware ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (name.equals("javax.xml.stream.isValidating")) {
            return validating ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (name.equals("javax.xml.stream.isCoalescing")) {
            return coalescing ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (name.equals("javax.xml.stream.resolver")) {
            return getXMLResolver();
        }
        else if (name.equals("javax.xml.stream.reporter")) {
            return getXMLReporter();
        }
        else if (name.equals("javax.xml.stream.allocator")) {
            return getEventAllocator();
        }
        else {
            throw new IllegalArgumentException(
                "The property is not supported");
        }
    }

    /**
     * The name is the absolute property name.
     *
     * The property can be one of the following:
     * <ul>
     * <li><code>javax.xml.stream.isNamespaceAware</code></li>
     * <li><code>javax.xml.stream.isValidating</code></li>
     * <li><code>javax.xml.stream.isCoalescing</code></li>
     * <li><code>javax.xml.stream.resolver</code></li>
     * <li><code>javax.xml.stream.reporter</code></li>
     * <li><code>javax.xml.stream.allocator</code></li>
     * </ul>
     *
     * @param name The name of the requested property
     */
    public boolean isPropertySupported(String name) {
        // A null name throws NullPointerException here, as it does in setProperty and getProperty.
        return name.equals("javax.xml.stream.isNamespaceAware") ||
               name.equals("javax.xml.stream.isValidating") ||
               name.equals("javax.xml.stream.isCoalescing") ||
               name.equals("javax.xml.stream.resolver") ||
               name.equals("javax.xml.stream.reporter") ||
               name.equals("javax.xml.stream.allocator");
    }
}
