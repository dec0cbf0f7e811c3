/*
 * Builds one XMLEvent from the reader's current event, copying name, text, attributes, namespaces
 * and location into a new event object. allocate dispatches on the event type to one create method
 * per kind, with characters, whitespace and CDATA sharing one. A single namespace context persists
 * across calls: each start element opens a scope and records its declared prefixes, and each end
 * element closes one. Events must therefore be allocated in document order for the context to
 * match. DTD events get notation and entity declarations only from this library's
 * XMLStreamReaderImpl when it has a doctype.
 */
package com.fensalor.xml.stream.event;

import com.fensalor.xml.reader.Doctype;
import com.fensalor.xml.stream.NamespaceContextImpl;
import com.fensalor.xml.stream.XMLStreamReaderImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.NotationDeclaration;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.stream.util.XMLEventConsumer;

public class XMLEventAllocatorImpl implements XMLEventAllocator {
    /**
     * Shared by every StartElement event from this allocator; newInstance gives a new allocator
     * with its own fresh context.
     */
    private NamespaceContextImpl context = new NamespaceContextImpl();

    public XMLEventAllocator newInstance() {
	return new XMLEventAllocatorImpl();
    }

    public XMLEvent allocate(XMLStreamReader reader)
	throws XMLStreamException {
	// Types with no case here, such as attribute, namespace, notation and entity declaration
	// events, fall to the default and throw.
	switch (reader.getEventType()) {
	case XMLEvent.START_ELEMENT:
	    return createStartElement(reader);

	case XMLEvent.END_ELEMENT:
	    return createEndElement(reader);

	case XMLEvent.PROCESSING_INSTRUCTION:
	    return createProcessingInstruction(reader);

	case XMLEvent.CHARACTERS:
	    return createCharacters(reader);

	case XMLEvent.COMMENT:
	    return createComment(reader);

	case XMLEvent.SPACE:
	    return createCharacters(reader);

	case XMLEvent.START_DOCUMENT:
	    return createStartDocument(reader);

	case XMLEvent.END_DOCUMENT:
	    return createEndDocument(reader);

	case XMLEvent.ENTITY_REFERENCE:
	    return createEntityReference(reader);

	case XMLEvent.DTD:
	    return createDTD(reader);

	case XMLEvent.CDATA:
	    return createCharacters(reader);

	default:	
	    throw new XMLStreamException("Unable to allocate event[" +
					 reader.getEventType() + "]");
	}
    }

    public void allocate(XMLStreamReader reader, XMLEventConsumer consumer)
	throws XMLStreamException {
	// If allocation throws, the consumer receives nothing.
	consumer.add(allocate(reader));
    }

    private XMLEvent createStartDocument(XMLStreamReader reader) {
	StartDocumentImpl e = new StartDocumentImpl();
	e.setLocation(reader.getLocation());
	e.setVersion(reader.getVersion());
	// Called unconditionally, so the event's encodingSet is true even when the reader returns
	// null.
	e.setCharacterEncodingScheme(reader.getCharacterEncodingScheme());
	// Only a declared standalone value is recorded, leaving standaloneSet false otherwise.
	if (reader.standaloneSet())
	    e.setStandalone(reader.isStandalone());
	return e;
    }

    private XMLEvent createEndDocument(XMLStreamReader reader) {
	EndDocumentImpl e = new EndDocumentImpl();
	e.setLocation(reader.getLocation());
	return e;
    }

    private XMLEvent createStartElement(XMLStreamReader reader) {
	// The scope opens before this element's declarations are added, so its prefixes apply to it
	// and its descendants until the matching end element closes the scope.
	context.openScope();
	ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	ArrayList<Namespace> namespaces = new ArrayList<Namespace>();
	int length = reader.getAttributeCount();
	for (int i = 0; i < length; i++) {
	    AttributeImpl att = new AttributeImpl();
	    // Every attribute takes the reader's current location, which is that of the element.
	    att.setLocation(reader.getLocation());
	    att.setName(reader.getAttributeName(i));
	    att.setValue(reader.getAttributeValue(i));
	    att.setDTDType(reader.getAttributeType(i));
	    att.setSpecified(reader.isAttributeSpecified(i));
	    attributes.add(att);
	}
	length = reader.getNamespaceCount();
	for (int i = 0; i < length; i++) {
	    NamespaceImpl ns = new NamespaceImpl();
	    ns.setLocation(reader.getLocation());
	    String prefix = reader.getNamespacePrefix(i);
	    ns.setPrefix(prefix);
	    String uri = reader.getNamespaceURI(i);
	    ns.setNamespaceURI(uri);
	    namespaces.add(ns);
	    // A null prefix, as for xmlns="urn:a", is bound under "" in the context, while the
	    // Namespace event keeps the null.
	    context.addNamespace(prefix == null? "": prefix, uri);
	}
	StartElementImpl e = new StartElementImpl();
	e.setLocation(reader.getLocation());
	e.setName(reader.getName());
	e.setAttributes(attributes);
	e.setNamespaces(namespaces);
	// The shared context is handed over without copying, so later scope changes by this allocator
	// show through events already returned.
	e.setNamespaceContext(context);
	return e;
    }

    private XMLEvent createEndElement(XMLStreamReader reader) {
	// Closes the scope opened by the matching createStartElement; unpaired calls leave the context
	// out of step with the document.
	context.closeScope();
	// Namespaces reported at the end tag become fresh Namespace events, but unlike the start case
	// they are not added to the context.
	int length = reader.getNamespaceCount();
	ArrayList<Namespace> namespaces = new ArrayList<Namespace>(length);
	for (int i = 0; i < length; i++) {
	    NamespaceImpl ns = new NamespaceImpl();
	    ns.setLocation(reader.getLocation());
	    ns.setPrefix(reader.getNamespacePrefix(i));
	    ns.setNamespaceURI(reader.getNamespaceURI(i));
	    namespaces.add(ns);
	}
	EndElementImpl e = new EndElementImpl();
	e.setLocation(reader.getLocation());
	e.setName(reader.getName());
	e.setNamespaces(namespaces);
	return e;
    }

    private XMLEvent createCharacters(XMLStreamReader reader) {
	int eventType = reader.getEventType();
	// Only CHARACTERS is re-tagged: all-whitespace text such as "  \n" becomes SPACE, while CDATA
	// keeps its type even when blank.
	if (eventType == XMLEvent.CHARACTERS && reader.isWhiteSpace())
	    eventType = XMLEvent.SPACE;
	CharactersImpl e = new CharactersImpl(eventType);
	e.setLocation(reader.getLocation());
	e.setData(reader.getText());
	return e;
    }

    private XMLEvent createEntityReference(XMLStreamReader reader) {
	EntityReferenceImpl e = new EntityReferenceImpl();
	e.setLocation(reader.getLocation());
	// For an entity reference the reader's local name is the entity name; the declaration is left
	// null.
	e.setName(reader.getLocalName());
	return e;
    }

    private XMLEvent createProcessingInstruction(XMLStreamReader reader) {
	ProcessingInstructionImpl e = new ProcessingInstructionImpl();
	e.setLocation(reader.getLocation());
	e.setTarget(reader.getPITarget());
	e.setData(reader.getPIData());
	return e;
    }

    private XMLEvent createComment(XMLStreamReader reader) {
	CommentImpl e = new CommentImpl();
	e.setLocation(reader.getLocation());
	e.setText(reader.getText());
	return e;
    }

    private XMLEvent createDTD(XMLStreamReader reader) {
	DTDImpl dtd = new DTDImpl();
	dtd.setLocation(reader.getLocation());
	dtd.setDocumentTypeDeclaration(reader.getText());
	// With any other reader type, or with no doctype, the event keeps only the raw text and its
	// lists stay null.
	if (reader instanceof XMLStreamReaderImpl) {
	    Doctype doctype = ((XMLStreamReaderImpl) reader).getDoctype();
	    if (doctype != null) {
		List<NotationDeclaration> notations = new ArrayList<NotationDeclaration>();
		List<EntityDeclaration> entities = new ArrayList<EntityDeclaration>();

		for (Doctype.Notation n: doctype.getNotations()) {
		    NotationDeclarationImpl n2 = new NotationDeclarationImpl();
		    n2.setName(n.getName());
		    n2.setPublicId(n.getPublicID());
		    n2.setSystemId(n.getSystemID());
		    notations.add(n2);
		}

		for (Doctype.Entity e: doctype.getEntities()) {
		    EntityDeclarationImpl e2 = new EntityDeclarationImpl();
		    e2.setName(e.getName());
		    e2.setPublicId(e.getPublicID());
		    e2.setSystemId(e.getSystemID());
		    e2.setNotationName(e.getNotationName());
		    entities.add(e2);
		}

		// The Doctype itself is kept as the processed DTD alongside the converted lists.
		dtd.setProcessedDTD(doctype);
		dtd.setNotations(notations);
		dtd.setEntities(entities);
	    }
	}

	return dtd;
    }
}
