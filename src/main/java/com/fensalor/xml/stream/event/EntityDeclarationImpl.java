/*
 * A mutable ENTITY_DECLARATION event for an unparsed entity, filled in through setters with its
 * name, public id, system id and notation name.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.EntityDeclaration;

/**
 * Declaration of an unparsed entity; it has no replacement text and no base URI.
 */
public class EntityDeclarationImpl extends XMLEventImpl implements EntityDeclaration {
    private String name;
    private String publicId;
    private String systemId;
    private String notationName;

    public EntityDeclarationImpl() {
        super(ENTITY_DECLARATION);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getNotationName() {
        return notationName;
    }

    /**
     * Names the notation that describes the entity's data.
     */
    public void setNotationName(String notationName) {
        this.notationName = notationName;
    }

    /**
     * Always null: an unparsed entity has no replacement text, and none is stored here.
     */
    public String getReplacementText() {
        return null;
    }

    /**
     * Always null, since no base URI is recorded for the declaration.
     */
    public String getBaseURI() {
        return null;
    }
}
