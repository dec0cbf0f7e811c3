package com.fensalor.xml.stream;

import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

/**
 * An implementation of XMLOutputFactory.
 */
public class XMLOutputFactoryImpl extends XMLOutputFactory {
    /**
     * Used when an OutputStream is given without an encoding, so byte output is always UTF-8
     * unless the caller says otherwise.
     */
    private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";

    /**
     * Creates an instance of <code>XMLStreamWriter</code>
     *
     * @param stream A Writer to write the xml data to.
     * @return an instance of <code>XMLStreamWriter</code>.
     * @throws XMLStreamException
     */
    public XMLStreamWriter createXMLStreamWriter(Writer stream)
        throws XMLStreamException
    {
        // The second argument is passed straight to XmlWriter; its meaning is defined there.
        XmlWriter impl = new XmlWriter(stream, -1);
        return new XMLStreamWriterImpl(impl);
    }

    /**
     * Creates an instance of <code>XMLStreamWriter</code>
     *
     * @param stream - An OutputStream to write the xml data to.
     * @return an instance of <code>XMLStreamWriter</code>.
     * @throws XMLStreamException
     */
    public XMLStreamWriter createXMLStreamWriter(OutputStream stream)
        throws XMLStreamException
    {
        return createXMLStreamWriter(stream, DEFAULT_CHARACTER_ENCODING);
    }

    /**
     * Creates an instance of <code>XMLStreamWriter</code>
     *
     * @param stream - An OutputStream to write the xml data to.
     * @param encoding - the encoding to use on the xml stream.
     * @return an instance of <code>XMLStreamWriter</code>.
     * @throws XMLStreamException
     */
    public XMLStreamWriter createXMLStreamWriter(OutputStream stream,
                                                 String encoding)
        throws XMLStreamException
    {
        try {
            // The encoding name must be one Java's charset lookup accepts. An unknown name becomes
            // an XMLStreamException whose message is the rejected name.
            Writer writer = new OutputStreamWriter(stream, encoding);
            return createXMLStreamWriter(writer);
        } catch (UnsupportedEncodingException ex) {
            throw new XMLStreamException(encoding, ex);
        }
    }

    /**
     * Creates an instance of <code>XMLStreamWriter</code>
     *
     * @param result - the destination of the xml stream.
     * @return an instance of <code>XMLStreamWriter</code>.
     * @throws XMLStreamException
     */
    public XMLStreamWriter createXMLStreamWriter(Result result)
        throws XMLStreamException
    {
        // Only these three Result kinds are handled. Any other kind, including a null result,
        // throws UnsupportedOperationException rather than XMLStreamException.
        if (result instanceof StreamResult)
            return createXMLStreamWriter((StreamResult)result);
        else if (result instanceof SAXResult)
            return new SAXStreamWriter((SAXResult)result);
        else if (result instanceof DOMResult)
            return new DOMStreamWriter((DOMResult)result);
        else
            throw new UnsupportedOperationException();
    }

    private XMLStreamWriter createXMLStreamWriter(StreamResult result)
        throws XMLStreamException
    {
        // Precedence is Writer, then OutputStream, then system id. A StreamResult that carries
        // several targets uses only the first present in that order.
        if (result.getWriter() != null)
            return createXMLStreamWriter(result.getWriter());
        else if (result.getOutputStream() != null)
            return createXMLStreamWriter(result.getOutputStream());
        else if (result.getSystemId() != null) {
            try {
                // A system id with the file scheme is resolved as a URI; any other system id is
                // used as a plain file path. The stream opened here is owned by the writer, and
                // this method does not close it.
                String systemId = result.getSystemId();
                if (systemId.startsWith("file:"))
                    return createXMLStreamWriter(new FileOutputStream(new File(URI.create(systemId))));
                return createXMLStreamWriter(new FileOutputStream(systemId));
            } catch (IOException ex) {
                throw new XMLStreamException(ex);
            } catch (IllegalArgumentException ex) {
                throw new XMLStreamException(ex);
            }
        }
        else
            throw new XMLStreamException("cannot open output stream");
    }

    /**
     * Creates an instance of <code>XMLEventWriter</code>
     *
     * @param stream - A Writer to write the xml data to.
     * @return an instance of <code>XMLEventWriter</code>.
     * @throws XMLStreamException
     */
    public XMLEventWriter createXMLEventWriter(Writer stream)
        throws XMLStreamException
    {
        XMLStreamWriter xsw = createXMLStreamWriter(stream);
        // Event writers sit on a stream writer, so encoding and target rules are exactly those of
        // createXMLStreamWriter.
        return new XMLEventWriterImpl(xsw);
    }

    /**
     * Creates an instance of <code>XMLEventWriter</code>
     *
     * @param stream - An OutputStream to write the xml data to.
     * @return an instance of <code>XMLEventWriter</code>.
     * @throws XMLStreamException
     */
    public XMLEventWriter createXMLEventWriter(OutputStream stream)
        throws XMLStreamException
    {
        XMLStreamWriter xsw = createXMLStreamWriter(stream);
        return new XMLEventWriterImpl(xsw);
    }

    /**
     * Creates an instance of <code>XMLEventWriter</code>
     *
     * @param stream - An OutputStream to write the xml data to.
     * @param encoding - the encoding to use on the xml stream.
     * @return an instance of <code>XMLEventWriter</code>.
     * @throws XMLStreamException
     */
    public XMLEventWriter createXMLEventWriter(OutputStream stream,
                                               String encoding)
        throws XMLStreamException
    {
        XMLStreamWriter xsw = createXMLStreamWriter(stream, encoding);
        return new XMLEventWriterImpl(xsw);
    }

    /**
     * Creates an instance of <code>XMLEventWriter</code>
     *
     * @param result - the destination of the xml stream.
     * @return an instance of <code>XMLEventWriter</code>.
     * @throws XMLStreamException
     */
    public XMLEventWriter createXMLEventWriter(Result result)
        throws XMLStreamException
    {
        XMLStreamWriter xsw = createXMLStreamWriter(result);
        return new XMLEventWriterImpl(xsw);
    }

    /**
     * No properties are supported; the call is ignored.
     *
     * @param name The name of the property to set.
     * @param value The value of the property.
     */
    public void setProperty(String name, Object value)
        throws IllegalArgumentException
    {
    }

    /**
     * No properties are supported; always returns null.
     *
     * @param name The name of the property.
     */
    public Object getProperty(String name) throws IllegalArgumentException {
        return null;
    }

    /**
     * Returns true if the property is supported.
     *
     * @param name The name of the property.
     */
    public boolean isPropertySupported(java.lang.String name) {
        return false;
    }
}
