/*
 * Builds StAX event objects from the concrete event classes of this package, with one factory
 * method per event kind. Each method creates a fresh event, stamps it with the factory's current
 * location, and copies the supplied values into it through setters. The only shared state is that
 * location, so a caller sets it with setLocation before creating events that should report it.
 * Events made earlier keep whatever location was current when they were built. Overloads with
 * fewer arguments leave the omitted properties at the defaults of the event classes rather than
 * filling them in here.
 */
package com.fensalor.xml.stream.event;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The XMLEventFactory can be used to create XMLEvents through a standard API.
 * XMLEvents are instances of element events, attribute events, namespace
 * events, comment events, processing instructions, and any number of other
 * event types used to communicate XML's Infoset.
 */
public class XMLEventFactoryImpl extends XMLEventFactory
{
    /**
     * Location stamped onto every event created afterwards. It is null until setLocation is
     * called, and all events made while it is current share the same reference.
     */
    private Location location;
    
    
    /**
     * Affects only events created after this call; events already returned keep the previous
     * value. Passing null makes later events carry no location.
     */
    public void setLocation(Location location)
    {
        this.location = location;
    }
    
    
    public Attribute createAttribute(String prefix, String namespaceURI, String localName, String value)
    {
        // QName takes the namespace URI first and the prefix last, so the arguments are reordered
        // here. The QName constructor rejects a null prefix or local name with
        // IllegalArgumentException, while a null URI becomes the empty namespace.
        QName name = new QName(namespaceURI, localName, prefix);
        // Delegates so that all attribute creation ends in the QName overload, which alone builds
        // the event.
        return createAttribute(name, value);
    } // createAttribute
    
    
    /**
     * Creates an attribute.
     */
    public Attribute createAttribute(String localName, String value)
    {
        // The one-argument QName puts the attribute in no namespace with an empty prefix.
        QName name = new QName(localName);
        return createAttribute(name, value);
    } // createAttribute
    
    
    /**
     * Creates an attribute.
     */
    public Attribute createAttribute(QName name, String value)
    {
        AttributeImpl result = new AttributeImpl();
        result.setLocation(this.location);
        result.setName(name);
        result.setValue(value);
        return result;
    } // createAttribute
    
    
    /**
     * Creates a Namespace.
     */
    public Namespace createNamespace(String namespaceURI)
    {
        NamespaceImpl result = new NamespaceImpl();
        result.setLocation(this.location);
        // An empty prefix marks a default-namespace declaration; for namespaceURI "urn:a" this
        // stands for xmlns="urn:a" rather than a prefixed xmlns:p form.
        result.setPrefix("");
        result.setNamespaceURI(namespaceURI);
        return result;
    } // createNamespace
    
    
    /**
     * Creates a Namespace.
     */
    public Namespace createNamespace(String prefix, String namespaceUri)
    {
        NamespaceImpl result = new NamespaceImpl();
        result.setLocation(this.location);
        result.setPrefix(prefix);
        result.setNamespaceURI(namespaceUri);
        return result;
    } // createNamespace
    
    
    /**
     * Creates a new start element event.
     */
    public StartElement createStartElement(QName name, Iterator attributes, Iterator namespaces)
    {
        StartElementImpl result = new StartElementImpl();
        result.setLocation(this.location);
        result.setName(name);
        // Both iterators go to the event without being read here, so any consumption of them
        // happens inside StartElementImpl.
        result.setAttributes(attributes);
        result.setNamespaces(namespaces);
        return result;
    } // createStartElement
    
    
    /**
     * Creates a new start element event.
     */
    public StartElement createStartElement(String prefix, String namespaceUri, String localName)
    {
        StartElementImpl result = new StartElementImpl();
        result.setLocation(this.location);
        // This overload sets no attributes or namespaces, leaving both at StartElementImpl's
        // defaults.
        result.setName(new QName(namespaceUri, localName, prefix));
        return result;
    } // createStartElement
    
    
    /**
     * Creates a new start element event.
     */
    public StartElement createStartElement(String prefix, String namespaceUri, String localName,
        Iterator attributes, Iterator namespaces)
    {
        StartElementImpl result = new StartElementImpl();
        result.setLocation(this.location);
        result.setName(new QName(namespaceUri, localName, prefix));
        result.setAttributes(attributes);
        result.setNamespaces(namespaces);
        return result;
    } // createStartElement
    
    
    /**
     * Creates a new start element event.
     */
    public StartElement createStartElement(String prefix, String namespaceUri, String localName,
            Iterator attributes, Iterator namespaces, NamespaceContext context)
    {
        StartElementImpl result = new StartElementImpl();
        result.setLocation(this.location);
        result.setName(new QName(namespaceUri, localName, prefix));
        result.setAttributes(attributes);
        result.setNamespaces(namespaces);
        // Only this start-element overload passes a NamespaceContext into the event; the other
        // three leave it unset.
        result.setNamespaceContext(context);
        return result;
    } // createStartElement
    
    
    public EndElement createEndElement(QName name, Iterator namespaces)
    {
        EndElementImpl result = new EndElementImpl();
        result.setLocation(this.location);
        result.setName(name);
        // The namespaces iterator is handed over unread, as with start elements; the shorter
        // overload below skips this call entirely.
        result.setNamespaces(namespaces);
        return result;
    } // createEndElement

    
    /**
     * Creates an end element.
     */
    public EndElement createEndElement(String prefix, String namespaceUri, String localName)
    {
        EndElementImpl result = new EndElementImpl();
        result.setLocation(this.location);
        result.setName(new QName(namespaceUri, localName, prefix));
        return result;
    } // createEndElement
    
    
    /**
     * Creates an end element.
     */
    public EndElement createEndElement(String prefix, String namespaceUri, String localName, Iterator namespaces)
    {
        EndElementImpl result = new EndElementImpl();
        result.setLocation(this.location);
        result.setName(new QName(namespaceUri, localName, prefix));
        result.setNamespaces(namespaces);
        return result;
    } // createEndElement
    
    
    /**
     * Creates a Characters event.
     */
    public Characters createCharacters(String content)
    {
        // The type code passed to CharactersImpl is what the base class compares against. With
        // CHARACTERS, XMLEventImpl.isCharacters returns true and getEventType reports CHARACTERS.
        CharactersImpl result = new CharactersImpl(XMLEvent.CHARACTERS);
        result.setLocation(this.location);
        result.setData(content);
        return result;
    } // createCharacters
    
    
    /**
     * Create a CDATA event.
     */
    public Characters createCData(String content)
    {
        // Same construction as createCharacters except for the type code. getEventType reports
        // CDATA here, and the base-class isCharacters compares only against CHARACTERS.
        CharactersImpl result = new CharactersImpl(XMLEvent.CDATA);
        result.setLocation(this.location);
        result.setData(content);
        return result;
    } // createCData
    
    
    /**
     * Create a space event.
     */
    public Characters createSpace(String content)
    {
        // The result reports SPACE from getEventType; the content string is stored as given and is
        // not checked to be whitespace.
        CharactersImpl result = new CharactersImpl(XMLEvent.SPACE);
        result.setLocation(this.location);
        result.setData(content);
        return result;
    } // createSpace
    
    
    /**
     * Create an ignorable space event.
     */
    public Characters createIgnorableSpace(String content)
    {
        CharactersImpl result = new CharactersImpl(XMLEvent.SPACE);
        result.setLocation(this.location);
        result.setData(content);
        return result;
    } // createIgnorableSpace
    
    
    public StartDocument createStartDocument()
    {
        StartDocumentImpl result = new StartDocumentImpl();
        result.setLocation(this.location);
        return result;
    } // createStartDocument
    
    
    /**
     * This is the only start-document overload that calls setStandalone. Because the parameter is
     * a primitive boolean, the shorter overloads leave standalone at StartDocumentImpl's default.
     */
    public StartDocument createStartDocument(String encoding, String version, boolean standalone)
    {
        StartDocumentImpl result = new StartDocumentImpl();
        result.setLocation(this.location);
        result.setCharacterEncodingScheme(encoding);
        result.setVersion(version);
        result.setStandalone(standalone);
        return result;
    } // createStartDocument
    
    
    /**
     * Sets encoding and version only; standalone is left at its default.
     */
    public StartDocument createStartDocument(String encoding, String version)
    {
        StartDocumentImpl result = new StartDocumentImpl();
        result.setLocation(this.location);
        result.setCharacterEncodingScheme(encoding);
        result.setVersion(version);
        return result;
    } // createStartDocument
    
    
    /**
     * Sets only the encoding; version and standalone stay at StartDocumentImpl's defaults.
     */
    public StartDocument createStartDocument(String encoding)
    {
        StartDocumentImpl result = new StartDocumentImpl();
        result.setLocation(this.location);
        result.setCharacterEncodingScheme(encoding);
        return result;
    } // createStartDocument
    
    
    public EndDocument createEndDocument()
    {
        // Carries no data beyond the location, as does the no-argument start-document overload.
        EndDocumentImpl result = new EndDocumentImpl();
        result.setLocation(this.location);
        return result;
    } // createEndDocument
    
    
    public EntityReference createEntityReference(String name, EntityDeclaration declaration)
    {
        // The name and the declaration are stored independently. Nothing here checks that the
        // declaration describes the named entity, or that either value is non-null.
        EntityReferenceImpl result = new EntityReferenceImpl();
        result.setLocation(this.location);
        result.setName(name);
        result.setDeclaration(declaration);
        return result;
    } // createEntityReference
    
    
    public Comment createComment(String text)
    {
        CommentImpl result = new CommentImpl();
        result.setLocation(this.location);
        // The text is stored as given, with no check for sequences that a comment may not contain.
        result.setText(text);
        return result;
    } // createComment
    
    
    /**
     * Create a processing instruction.
     */
    public ProcessingInstruction createProcessingInstruction(String target, String data)
    {
        ProcessingInstructionImpl result = new ProcessingInstructionImpl();
        result.setLocation(this.location);
        // Target and data are stored separately; for a processing instruction written as a target
        // followed by its data, the target is the leading name.
        result.setTarget(target);
        result.setData(data);
        return result;
    } // createProcessingInstruction
    
    
    /**
     * Create a document type definition event.
     */
    public DTD createDTD(String dtd)
    {
        DTDImpl result = new DTDImpl();
        result.setLocation(this.location);
        // The whole declaration is kept as one string and is not parsed here into entities or
        // notations.
        result.setDocumentTypeDeclaration(dtd);
        return result;
    } // createDTD
    
} // class XMLEventFactoryImpl
