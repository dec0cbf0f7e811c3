/*
 * Adapts the StAX XMLStreamWriter interface onto an XmlWriter. Each call becomes a write on that
 * writer, and any IOException is rethrown wrapped in an XMLStreamException. Start tags push their
 * qualified name onto a stack and open a namespace scope, and end tags pop the name and close the
 * scope, so the two must stay paired. An empty element is written as an ordinary start tag with a
 * flag set. The next content, start or end call first closes it with a real end tag.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterImpl implements XMLStreamWriter {
    private XmlWriter impl;
    private NamespaceContextImpl context;
    /**
     * Qualified names of the open elements, innermost on top; writeEndElement pops from here to
     * know which end tag to write.
     */
    private Stack<String> elements;
    /**
     * True from writeEmptyElement until closeEmptyTag ends that element; attributes and namespace
     * declarations written meanwhile still land on it, because those methods do not close it.
     */
    private boolean emptyTagOpen;

    XMLStreamWriterImpl(XmlWriter writer) {
	impl = writer;
	context = new NamespaceContextImpl();
	elements = new Stack<String>();
    }

    public void close() throws XMLStreamException {
	try {
	    impl.close();
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void flush() throws XMLStreamException {
	try {
	    impl.flush();
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeStartDocument() throws XMLStreamException {
	writeStartDocument(null, null);
    }

    public void writeStartDocument(String version) throws XMLStreamException {
	writeStartDocument(null, version);
    }

    public void writeStartDocument(String encoding, String version)
	throws XMLStreamException {
	try {
	    impl.writeXmlDeclaration(version, encoding);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeStartElement(String localName) throws XMLStreamException {
	writeStartElement(null, localName, null);
    }

    public void writeStartElement(String uri, String localName)
	throws XMLStreamException {
	// With a null or empty uri, makeQName later ignores whatever prefix comes back here, so the
	// bare local name is written.
	String prefix = context.getPrefix(uri);
	writeStartElement(prefix, localName, uri);
    }

    public void writeStartElement(String prefix, String localName, String uri)
	throws XMLStreamException {
	// A pending empty element is ended first, so the new element becomes its sibling rather than
	// its child.
	closeEmptyTag();
	String tag = XMLUtil.makeQName(uri, localName, prefix);
	// The scope is opened with every push and closed with every pop, keeping scope depth equal to
	// stack depth.
	context.openScope();
	elements.push(tag);
	try {
	    impl.writeStartTag(tag);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeEndElement() throws XMLStreamException {
	closeEmptyTag();
	// Stack.pop throws EmptyStackException when no element is open.
	String tag = elements.pop();
	context.closeScope();
	try {
	    impl.writeEndTag(tag);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeEndDocument() throws XMLStreamException {
	closeEmptyTag();
	// closeEmptyTag above ends any pending empty element before its ancestors; each pass then pops
	// one more level until the stack is empty.
	while (!elements.isEmpty())
	    writeEndElement();
    }

    public void writeEmptyElement(String localName)
	throws XMLStreamException {
	writeStartElement(localName);
	// The flag is set only after the start call, so that call's own closeEmptyTag does not end
	// this same element.
	emptyTagOpen = true;
    }

    public void writeEmptyElement(String uri, String localName)
	throws XMLStreamException {
	writeStartElement(uri, localName);
	emptyTagOpen = true;
    }

    public void writeEmptyElement(String prefix, String localName, String uri)
	throws XMLStreamException {
	writeStartElement(prefix, localName, uri);
	emptyTagOpen = true;
    }

    private void closeEmptyTag() throws XMLStreamException {
	if (emptyTagOpen) {
	    // Cleared before writeEndElement, which calls closeEmptyTag again and would otherwise
	    // recurse.
	    emptyTagOpen = false;
	    writeEndElement();
	}
    }

    public void writeAttribute(String localName, String value)
	throws XMLStreamException {
	writeAttribute(null, null, localName, value);
    }

    public void writeAttribute(String uri, String localName, String value)
	throws XMLStreamException {
	String prefix = context.getPrefix(uri);
	writeAttribute(prefix, uri, localName, value);
    }

    /**
     * Prefix "x", uri "urn:a" and localName "id" give the attribute name "x:id"; with a null or
     * empty uri the name is just "id".
     */
    public void writeAttribute(String prefix, String uri, String localName,
			       String value) throws XMLStreamException {
	try {
	    String qname = XMLUtil.makeQName(uri, localName, prefix);
	    impl.writeAttribute(qname, value);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeDefaultNamespace(String uri) throws XMLStreamException {
	writeNamespace("", uri);
    }

    public void writeNamespace(String prefix, String uri)
	throws XMLStreamException {
	// The binding goes into the current scope, so getPrefix lookups on later nested elements find
	// it; prefix "p" is written as attribute "xmlns:p" and an empty prefix as "xmlns".
	context.addNamespace(prefix, uri);
	try {
	    String name = XMLUtil.makeXMLNS(prefix);
	    impl.writeAttribute(name, uri);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public NamespaceContext getNamespaceContext() {
	return context;
    }

    public void setNamespaceContext(NamespaceContext context)
	throws XMLStreamException {
	// The supplied context becomes the root of the internal one rather than replacing it, so
	// getNamespaceContext still returns the internal object.
	this.context.setRootContext(context);
    }

    public String getPrefix(String uri) throws XMLStreamException {
	return context.getPrefix(uri);
    }

    public void setPrefix(String prefix, String uri)
	throws XMLStreamException {
	// Binds the prefix for later lookups without writing any xmlns attribute, unlike
	// writeNamespace.
	context.addNamespace(prefix, uri);
    }

    public void setDefaultNamespace(String uri)
	throws XMLStreamException {
	context.addNamespace("", uri);
    }

    public void writeCharacters(String text) throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeText(text);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeCharacters(char[] text, int start, int len)
	throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeText(text, start, len);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeCData(String data) throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeCDATA(data);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeEntityRef(String name) throws XMLStreamException {
	closeEmptyTag();
	try {
	    // Written as three raw writes, so the name "amp" produces "&amp;".
	    impl.write('&');
	    impl.write(name);
	    impl.write(';');
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeProcessingInstruction(String target)
	throws XMLStreamException {
	writeProcessingInstruction(target, null);
    }

    public void writeProcessingInstruction(String target, String data)
	throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeProcessingInstruction(target, data);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeComment(String data) throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeComment(data);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeDTD(String dtd) throws XMLStreamException {
	try {
	    impl.write(dtd);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public Object getProperty(String name) {
	// No properties are recognised; every name yields null.
	return null;
    }
}
