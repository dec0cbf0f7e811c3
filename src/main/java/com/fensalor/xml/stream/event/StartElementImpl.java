/*
 * Start-element event holding the element name, its attributes, the namespace declarations made on
 * it and a namespace context for prefix lookups. The list setters for attributes and namespaces
 * store the caller's list by reference, and the iterator setters copy into a new list.
 * getAttributeByName scans the attribute list, and getNamespaceURI defers to the context when one
 * is set.
 */
package com.fensalor.xml.stream.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;

public class StartElementImpl extends XMLEventImpl implements StartElement {
    private QName name;
    private List<Attribute> attributes;
    private List<Namespace> namespaces;
    /**
     * XMLEventAllocatorImpl passes its single shared context, so lookups reflect that context's
     * scope state when queried, not when the event was built.
     */
    private NamespaceContext namespaceContext;

    public StartElementImpl() {
	super(START_ELEMENT);
    }

    public StartElement asStartElement() {
	return this;
    }

    public QName getName() {
	return name;
    }

    public void setName(QName name) {
	this.name = name;
    }

    public Iterator getAttributes() {
	// Needs a setAttributes call first, since the field starts null.
	return attributes.iterator();
    }

    public void setAttributes(List<Attribute> attributes) {
	this.attributes = attributes;
    }

    public void setAttributes(Iterator iterator) {
	attributes = new ArrayList<Attribute>();
	while (iterator.hasNext())
	    attributes.add((Attribute) iterator.next());
    }

    public Iterator getNamespaces() {
	return namespaces.iterator();
    }

    public void setNamespaces(List<Namespace> namespaces) {
	this.namespaces = namespaces;
    }

    public void setNamespaces(Iterator iterator) {
	namespaces = new ArrayList<Namespace>();
	while (iterator.hasNext())
	    namespaces.add((Namespace) iterator.next());
    }

    public Attribute getAttributeByName(QName name) {
	// QName equality compares namespace URI and local part but not prefix, so QName("urn:a", "id")
	// matches an attribute written "p:id" in urn:a; the first match is returned.
	for (Attribute att: attributes) {
	    if (name.equals(att.getName()))
		return att;
	}
	return null;
    }

    public NamespaceContext getNamespaceContext() {
	return namespaceContext;
    }

    public void setNamespaceContext(NamespaceContext context) {
	namespaceContext = context;
    }

    public String getNamespaceURI(String prefix) {
	// Without a context there is nothing to look up, so every prefix yields null.
	if (namespaceContext != null)
	    return namespaceContext.getNamespaceURI(prefix);
	else
	    return null;
    }
}
