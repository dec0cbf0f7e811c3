/*
 * Implements XMLEventWriter by turning each StAX event into the matching call on a wrapped
 * XMLStreamWriter, which produces the output and keeps the namespace state. add(XMLEvent)
 * dispatches on the event type. A start element writes its tag and then re-enters add for each
 * namespace and attribute it carries, so these reach the writer while the start tag is still open.
 * add(XMLEventReader) drains a reader through the same path, and the prefix and namespace-context
 * methods pass straight through to the writer.
 */
package com.fensalor.xml.stream;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Writes events through a stream writer.
 */
public class XMLEventWriterImpl implements XMLEventWriter {
    private XMLStreamWriter writer;

    public XMLEventWriterImpl(XMLStreamWriter writer) {
        this.writer = writer;
    }

    public void flush() throws XMLStreamException {
        writer.flush();
    }

    public void close() throws XMLStreamException {
        writer.close();
    }

    public void add(XMLEvent event) throws XMLStreamException {
        switch (event.getEventType()) {
        case XMLEvent.START_DOCUMENT: {
            StartDocument doc = (StartDocument) event;
            // With an encoding in the event, both encoding and version are written; otherwise the
            // declaration is written from the version alone.
            if (doc.encodingSet())
                writer.writeStartDocument(doc.getCharacterEncodingScheme(), doc.getVersion());
            else
                writer.writeStartDocument(doc.getVersion());
            break;
        }
        case XMLEvent.END_DOCUMENT:
            writer.writeEndDocument();
            break;
        case XMLEvent.START_ELEMENT: {
            StartElement start = event.asStartElement();
            QName name = start.getName();
            // Prefix, local name and URI are passed in the order that writeStartElement(prefix,
            // localName, namespaceURI) expects.
            writer.writeStartElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
            // Namespaces are written before attributes, both while the start tag is still open on
            // the writer.
            for (Iterator<?> it = start.getNamespaces(); it.hasNext(); )
                add((XMLEvent) it.next());
            for (Iterator<?> it = start.getAttributes(); it.hasNext(); )
                add((XMLEvent) it.next());
            break;
        }
        case XMLEvent.END_ELEMENT:
            writer.writeEndElement();
            break;
        case XMLEvent.NAMESPACE: {
            Namespace ns = (Namespace) event;
            if (ns.isDefaultNamespaceDeclaration())
                writer.writeDefaultNamespace(ns.getNamespaceURI());
            else
                writer.writeNamespace(ns.getPrefix(), ns.getNamespaceURI());
            break;
        }
        case XMLEvent.ATTRIBUTE: {
            Attribute att = (Attribute) event;
            QName name = att.getName();
            // The argument order differs from writeStartElement: prefix, then namespace URI, then
            // local name.
            writer.writeAttribute(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart(),
                                  att.getValue());
            break;
        }
        case XMLEvent.CDATA:
            writer.writeCData(((Characters) event).getData());
            break;
        case XMLEvent.CHARACTERS:
        // SPACE events are also Characters and are written as plain text.
        case XMLEvent.SPACE:
            writer.writeCharacters(((Characters) event).getData());
            break;
        case XMLEvent.COMMENT:
            writer.writeComment(((Comment) event).getText());
            break;
        case XMLEvent.PROCESSING_INSTRUCTION: {
            ProcessingInstruction pi = (ProcessingInstruction) event;
            writer.writeProcessingInstruction(pi.getTarget(), pi.getData());
            break;
        }
        case XMLEvent.ENTITY_REFERENCE:
            writer.writeEntityRef(((EntityReference) event).getName());
            break;
        case XMLEvent.DTD:
            writer.writeDTD(((DTD) event).getDocumentTypeDeclaration());
            break;
        default:
            // Reached for event types with no case above, such as entity or notation declarations,
            // which XMLStreamWriter has no method to write.
            throw new XMLStreamException("Cannot write event type " + event.getEventType());
        }
    }

    public void add(XMLEventReader reader) throws XMLStreamException {
        // Loops until the reader reports no more events; an exception from any event stops the
        // copy, and the events before it stay written.
        while (reader.hasNext())
            add(reader.nextEvent());
    }

    public String getPrefix(String uri) throws XMLStreamException {
        return writer.getPrefix(uri);
    }

    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        writer.setPrefix(prefix, uri);
    }

    public void setDefaultNamespace(String uri) throws XMLStreamException {
        writer.setDefaultNamespace(uri);
    }

    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        writer.setNamespaceContext(context);
    }

    public NamespaceContext getNamespaceContext() {
        return writer.getNamespaceContext();
    }
}
