/*
 * A mutable NOTATION_DECLARATION event carrying a notation's name and its public and system ids,
 * each null until its setter is called.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.NotationDeclaration;

public class NotationDeclarationImpl extends XMLEventImpl implements NotationDeclaration {
    private String name;
    private String publicId;
    private String systemId;

    /**
     * Only the event type is fixed here; the fields are left to the setters.
     */
    public NotationDeclarationImpl() {
        super(NOTATION_DECLARATION);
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
}
