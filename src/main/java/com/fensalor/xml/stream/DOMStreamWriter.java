/*
 * Builds a DOM tree from StAX writer calls by appending new nodes under `currentNode` and moving
 * that cursor down on a start tag and back up on an end tag. `writeEmptyElement` starts an element
 * and marks it open; the next call that adds content or a tag closes it through
 * `closeEmptyElement`, while attribute and namespace writes go onto it in the meantime. Prefix
 * bindings made with `setPrefix` and `setDefaultNamespace` live in a scoped context that the
 * element calls open and close, and the `uri` overloads use it to pick a prefix. `writeNamespace`
 * only adds an xmlns attribute and does not touch that context.
 */
package com.fensalor.xml.stream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A <code>DOMStreamWriter</code> is a XMLStreamWriter implementation
 * to write event to a DOM tree.
 *
 */
public class DOMStreamWriter implements XMLStreamWriter
{
    /**
     * Factory for every node created; it is the result node itself when that is a Document.
     */
    private Document ownerDoc;
    private Node currentNode;
    /**
     * True between `writeEmptyElement` and the next call that closes it.
     */
    private boolean emptyElementOpen;
    private NamespaceContextImpl context;

    /**
     * If the DOMResult has no node, a new Document is created and set back on it, so the caller
     * reads the tree from the same result.
     */
    public DOMStreamWriter(DOMResult result)
    {
        Node node = result.getNode();
        if (node == null) {
            try {
                node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
            result.setNode(node);
        }
        // For a non-Document node, output is appended under that node, using its owner document to
        // create nodes.
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            ownerDoc = (Document) node;
            currentNode = ownerDoc;
        } else {
            ownerDoc = node.getOwnerDocument();
            currentNode = node;
        }
        context = new NamespaceContextImpl();
    }

    @Override
    public void close()
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void writeStartDocument() throws XMLStreamException
    {
        writeStartDocument(null, null);
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException
    {
        writeStartDocument(null, version);
    }

    /**
     * Creates no node; the version and encoding are ignored.
     */
    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException
    {
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException
    {
        if (localName == null)
            throw new XMLStreamException("Local name cannot be null");
        // An open empty element is closed first, so the new element becomes its sibling, not its
        // child.
        closeEmptyElement();
        Element element = ownerDoc.createElement(localName);
        currentNode.appendChild(element);
        currentNode = element;
        context.openScope();
    }

    @Override
    public void writeStartElement(String uri, String localName) throws XMLStreamException
    {
        // The prefix must have been bound first through `setPrefix`, `setDefaultNamespace` or the
        // root context; an unbound URI fails here and nothing is written.
        String prefix = context.getPrefix(uri);
        if (prefix == null) {
            throw new XMLStreamException("The namespace URI is not bound to any prefix");
        }
        writeStartElement(prefix, localName, uri);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String uri)
        throws XMLStreamException
    {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if (uri == null) {
            throw new XMLStreamException("Namespace URI cannot be null");
        }
        closeEmptyElement();
        String qname = XMLUtil.makeQName(uri, localName, prefix);
        Element element = ownerDoc.createElementNS(uri, qname);
        currentNode.appendChild(element);
        currentNode = element;
        context.openScope();
    }

    @Override
    public void writeEndElement() throws XMLStreamException
    {
        // When an empty element is open, this closes it and then, as well, the element it sits in:
        // `writeStartElement("a")`, `writeEmptyElement("b")`, `writeEndElement()` leaves the
        // cursor at a's parent.
        closeEmptyElement();
        currentNode = currentNode.getParentNode();
        context.closeScope();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException
    {
        // Clears the cursor without closing any open elements; the nodes already appended stay in
        // the tree.
        currentNode = null;
    }
    
    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        writeStartElement(localName);
        // The flag is set after the start, so that the `closeEmptyElement` inside
        // `writeStartElement` only closes an earlier empty element.
        emptyElementOpen = true;
    }
    
    @Override
    public void writeEmptyElement(String uri, String localName) throws XMLStreamException
    {
        writeStartElement(uri, localName);
        emptyElementOpen = true;
    }
    
    @Override
    public void writeEmptyElement(String prefix, String localName, String uri) 
                                                                throws XMLStreamException
    {
        writeStartElement(prefix, localName, uri);
        emptyElementOpen = true;
    }
    
    private void closeEmptyElement() throws XMLStreamException
    {
        if (emptyElementOpen) {
            // The flag is cleared before `writeEndElement`, whose own `closeEmptyElement` call
            // would otherwise recurse back here.
            emptyElementOpen = false;
            writeEndElement();
        }
    }
    
    @Override
    public NamespaceContext getNamespaceContext()
    {
        return context;
    }
    
    @Override
    public void setNamespaceContext(NamespaceContext rootContext)
    {
        context.setRootContext(rootContext);
    }

    @Override
    public String getPrefix(String uri)
    {
        return context.getPrefix(uri);
    }

    @Override
    public void setDefaultNamespace(String uri)
    {
        // Binds the default namespace in the context only; no xmlns attribute is written.
        context.addNamespace("", uri);
    }
    
    @Override
    public void setPrefix(String prefix, String uri)
    {
        if (prefix == null)
            throw new IllegalArgumentException("Prefix cannot be null");
        // Unlike `setDefaultNamespace`, an empty URI is rejected here.
        if (uri == null || uri.length() == 0)
            throw new IllegalArgumentException("The namespace URI cannot be null");
        context.addNamespace(prefix, uri);
    }
    
    @Override
    public void writeDefaultNamespace(String uri) throws XMLStreamException
    {
        writeNamespace("", uri);
    }
    
    @Override
    public void writeNamespace(String prefix, String uri) throws XMLStreamException
    {
        if (prefix == null)
            throw new XMLStreamException("Prefix cannot be null");
        if (uri == null) 
            throw new XMLStreamException("NamespaceURI cannot be null");
        // No `closeEmptyElement` here, so after `writeEmptyElement` the declaration lands on the
        // empty element.
        if (currentNode instanceof Element) {
            String qname = XMLUtil.makeXMLNS(prefix);
            ((Element)currentNode).
                setAttributeNS("http://www.w3.org/2000/xmlns/", qname, uri);
        } else {
            throw new IllegalStateException("The current DOM node does not allow namespaces");
        }
    }
    
    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException
    {
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if (value == null) {
            throw new XMLStreamException("Attribute value cannot be null");
        }
        if (currentNode instanceof Element) {
            // Creates a non-namespaced attribute; `setAttributeNode` replaces an attribute of the
            // same name.
            Attr attr = ownerDoc.createAttribute(localName);
            attr.setValue(value);
            ((Element)currentNode).setAttributeNode(attr);
        } else {
            throw new IllegalStateException("The current DOM node does not allow attribute");
        }
    }
    
    @Override
    public void writeAttribute(String uri, String localName, String value)
        throws XMLStreamException
    {
        if (currentNode instanceof Element) {
            // An unbound URI gives a null prefix, which the four-argument overload then rejects
            // with "Prefix cannot be null".
            String prefix = context.getPrefix(uri);
            writeAttribute(prefix, uri, localName, value);
        } else {
            throw new IllegalStateException("Current DOM node does not allow attributes");
        }
    }
    
    @Override
    public void writeAttribute(String prefix, String uri, String localName, String value)
        throws XMLStreamException
    {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (uri == null) { 
            throw new XMLStreamException("Namespace uri cannot be null");
        }
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if  (value == null) {
            throw new XMLStreamException("Attribute value cannot be null");
        }
        
        if (currentNode instanceof Element) {
            String qname = XMLUtil.makeQName(uri, localName, prefix);
            Attr attr = ownerDoc.createAttributeNS(uri, qname);
            attr.setValue(value);
            ((Element)currentNode).setAttributeNodeNS(attr);
        } else {
            throw new IllegalStateException("Current DOM node does not allow attributes");
        }
    }

    @Override
    public void writeCharacters(String data) throws XMLStreamException
    {
        // Text closes an open empty element first and becomes its sibling.
        closeEmptyElement();
        Text text = ownerDoc.createTextNode(data);
        currentNode.appendChild(text);
    }
    
    @Override
    public void writeCharacters(char[] chars, int start, int len) throws XMLStreamException
    {
        closeEmptyElement();
        // Only chars[start] through chars[start+len-1] are copied into the new text node.
        Text text = ownerDoc.createTextNode(new String(chars, start, len));
        currentNode.appendChild(text);
    }
    
    @Override
    public void writeCData(String data) throws XMLStreamException
    {
        closeEmptyElement();
        CDATASection cdata = ownerDoc.createCDATASection(data);
        currentNode.appendChild(cdata);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException
    {
        closeEmptyElement();
        EntityReference ref = ownerDoc.createEntityReference(name);
        currentNode.appendChild(ref);
    }
    
    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException 
    {
        writeProcessingInstruction(target, null);
    }
    
    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        closeEmptyElement();
        ProcessingInstruction pi = ownerDoc.createProcessingInstruction(target, data);
        currentNode.appendChild(pi);
    }
    
    @Override
    public void writeComment(String data) throws XMLStreamException
    {
        closeEmptyElement();
        Comment comment = ownerDoc.createComment(data);
        currentNode.appendChild(comment);
    }
    
    @Override
    public void writeDTD(String dtd) throws XMLStreamException
    {
        // DTD output is not supported by this writer, which always throws here.
        throw new UnsupportedOperationException(); 
    }
    
    @Override
    public Object getProperty(String name)
    {
        // No properties are supported.
        return null;
    }

}
