package com.fensalor.xml.stream.event;

import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * <code>XMLEvent</code> is the base event interface for handling markup
 * events within an XML document.
 */
public abstract class XMLEventImpl implements XMLEvent
{
    /**
     * Fixed at construction; every isXxx test below compares against it, so subclasses must pass
     * the matching XMLEvent constant.
     */
    private int eventType;
    /**
     * Null unless setLocation is called; the factory sets it on each event it creates.
     */
    private Location location;
    
    
    /**
     * Subclasses fix their type here, for example XMLEvent.CDATA for a CDATA text event.
     */
    protected XMLEventImpl(int eventType)
    {
        this.eventType = eventType;
    } // <init>
    
    
    /**
     * Returns an integer code for this event as defined on
     * {@link javax.xml.stream.XMLStreamConstants}
     */
    public int getEventType()
    {
        return eventType;
    } // getEventType
    
    
    /**
     * Returns the location of this event
     */
    public Location getLocation()
    {
        return location;
    } // getLocation
    
    
    public void setLocation(Location location)
    {
        this.location = location;
    } // setLocation
    
    
    /**
     * Returns true if this is the start of an element otherwise false
     */
    public boolean isStartElement()
    {
        return eventType == XMLEvent.START_ELEMENT;
    } // isStartElement
    

    /**
     * Returns true if this is an attribute otherwise false
     */
    public boolean isAttribute()
    {
        return eventType == XMLEvent.ATTRIBUTE;
    } // isAttribute
    
    
    /**
     * Returns true if this is a namespace declaration otherwise false
     */
    public boolean isNamespace()
    {
        return eventType == XMLEvent.NAMESPACE;
    } // isNamespace
    
    
    /**
     * Returns true if this is the end of an element otherwise false
     */
    public boolean isEndElement()
    {
        return eventType == XMLEvent.END_ELEMENT;
    } // isEndElement
    
    
    /**
     * Returns true if this is an entity reference otherwise false
     */
    public boolean isEntityReference()
    {
        return eventType == XMLEvent.ENTITY_REFERENCE;
    } // isEntityReference
    
    
    /**
     * Returns true if this is a processing instruction otherwise false
     */
    public boolean isProcessingInstruction()
    {
        return eventType == XMLEvent.PROCESSING_INSTRUCTION;
    } // isProcessingInstruction
    
    
    /**
     * Returns true if this is a Characters event otherwise false
     */
    public boolean isCharacters()
    {
        // Only a CHARACTERS type matches, so CDATA and SPACE events built from the same text class
        // return false.
        return eventType == XMLEvent.CHARACTERS;
    } // isCharacters
    
    
    /**
     * Returns true if this is a StartDocument event otherwise false
     */
    public boolean isStartDocument()
    {
        return eventType == XMLEvent.START_DOCUMENT;
    } // isStartDocument
    
    
    /**
     * Returns true if this is an EndDocument event otherwise false
     */
    public boolean isEndDocument()
    {
        return eventType == XMLEvent.END_DOCUMENT;
    } // isEndDocument
    
    
    /**
     * Gets this event as a StartElement instance,
     * if not a StartElement, throws a ClassCastException.
     */
    public StartElement asStartElement()
    {
        // Always throws here; an event type that can be a start element has to override this to
        // return itself.
        throw new ClassCastException(getClass().getName());
    } // asStartElement

    
    /**
     * Gets this event as an EndElement, if not an EndElement,
     * throws a ClassCastException.
     */
    public EndElement asEndElement()
    {
        // Always throws here; end element events have to override this.
        throw new ClassCastException(getClass().getName());
    } // asEndElement
    
    
    /**
     * Gets this event as a Characters instance,
     * if not a Characters, throws a ClassCastException.
     */
    public Characters asCharacters()
    {
        // Always throws here; text events have to override this.
        throw new ClassCastException(getClass().getName());
    } // asCharacters
    
    
    /* (non-Javadoc)
     * @see javax.xml.stream.events.XMLEvent#getSchemaType()
     */
    public QName getSchemaType()
    {
        // No schema type is ever reported by this base class.
        return null;
    } // getSchemaType
    
    
    /**
     * Writes nothing.
     */
    public void writeAsEncodedUnicode(Writer writer) throws XMLStreamException
    {
    } // writeAsEncodedUnicode

} // class XMLEventImpl
