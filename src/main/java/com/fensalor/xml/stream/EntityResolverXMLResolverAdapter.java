package com.fensalor.xml.stream;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Adapter which makes it possible to use a StAX XMLResolver as a
 * SAX 2 EntityResolver.
 * <p>
 * The XMLResolver is called with the public and system id, and with
 * <code>null</code> base URI and namespace. Stream and event readers it
 * returns are serialized into character data.
 */
public class EntityResolverXMLResolverAdapter implements EntityResolver
{
    private XMLResolver resolver;

    /**
     * @param resolver the StAX resolver to delegate to
     */
    public EntityResolverXMLResolverAdapter(XMLResolver resolver)
    {
        this.resolver = resolver;
    }

    /**
     * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String,java.lang.String)
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException
    {
        try {
            // The base URI and namespace are not known from a SAX call, so null is passed for
            // both.
            Object resource = resolver.resolveEntity(publicId, systemId, null, null);
            if (resource instanceof InputStream) {
                return new InputSource((InputStream)resource);
            } else if (resource instanceof XMLStreamReader) {
                Reader reader = createReader((XMLStreamReader)resource);
                return new InputSource(reader);
            } else if (resource instanceof XMLEventReader) {
                Reader reader = createReader((XMLEventReader)resource);
                return new InputSource(reader);
            } else {
                // Unsupported result types, including null, give null, which tells SAX to use its
                // default resolution of the system id.
                return null;
            }
        } catch (XMLStreamException ex) {
            // XMLStreamException is wrapped so that it fits the SAX EntityResolver signature.
            throw new SAXException(ex); 
        }
    }

    private Reader createReader(XMLStreamReader reader) throws XMLStreamException
    {
        XMLEventReader eventReader = 
            XMLInputFactory.newInstance().createXMLEventReader(reader);
        return createReader(eventReader);
    }
    
    /**
     * The whole entity is read into memory and re-serialized as text before parsing can continue.
     * Both the event writer and the source reader are closed here.
     */
    private Reader createReader(XMLEventReader reader) throws XMLStreamException
    {
        CharArrayWriter buf = new CharArrayWriter();
        XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(buf);
        writer.add(reader);
        writer.flush();
        writer.close();
        reader.close();
        return new CharArrayReader(buf.toCharArray());
    }
 
}
