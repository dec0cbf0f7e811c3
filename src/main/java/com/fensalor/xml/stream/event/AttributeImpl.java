/*
 * A mutable Attribute event filled in through setters. Name and value start null, the DTD type
 * starts as CDATA and specified starts true.
 */
package com.fensalor.xml.stream.event;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

/**
 * Attribute event; the DTD type defaults to CDATA and the attribute counts as specified.
 */
public class AttributeImpl extends XMLEventImpl implements Attribute {
    private QName name;
    private String value;
    private String dtdType = "CDATA";
    private boolean specified = true;

    public AttributeImpl() {
        super(ATTRIBUTE);
    }

    /**
     * Lets a subclass report another event type while keeping the attribute fields; NamespaceImpl
     * uses it for NAMESPACE.
     */
    protected AttributeImpl(int eventType) {
        super(eventType);
    }

    public QName getName() {
        return name;
    }

    public void setName(QName name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDTDType() {
        return dtdType;
    }

    public void setDTDType(String dtdType) {
        this.dtdType = dtdType;
    }

    public boolean isSpecified() {
        return specified;
    }

    /**
     * In StAX, false marks an attribute that came from a DTD default rather than from the
     * document.
     */
    public void setSpecified(boolean specified) {
        this.specified = specified;
    }
}
