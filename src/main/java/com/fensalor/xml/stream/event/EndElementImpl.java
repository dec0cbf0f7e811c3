/*
 * End-element event holding the element's name and the namespace declarations reported at its end
 * tag. The list form of setNamespaces stores the caller's list by reference, and the iterator form
 * copies the elements into a new list.
 */
package com.fensalor.xml.stream.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;

public class EndElementImpl extends XMLEventImpl 
    implements EndElement {
    private QName name;
    private List<Namespace> namespaces;

    public EndElementImpl() {
	super(END_ELEMENT);
    }

    public EndElement asEndElement() {
	return this;
    }

    public QName getName() {
	return name;
    }

    public void setName(QName name) {
	this.name = name;
    }

    /**
     * Needs one of the setNamespaces methods to have run first, since the field starts null.
     */
    public Iterator getNamespaces() {
	return namespaces.iterator();
    }

    public void setNamespaces(List<Namespace> namespaces) {
	this.namespaces = namespaces;
    }

    /**
     * Each element is cast to Namespace, so an iterator yielding anything else throws
     * ClassCastException.
     */
    public void setNamespaces(Iterator iterator) {
	namespaces = new ArrayList<Namespace>();
	while (iterator.hasNext())
	    namespaces.add((Namespace) iterator.next());
    }
}
