package com.fensalor.xml.stream;

import com.fensalor.xml.parser.AttributesImpl;

import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Adapts XMLStreamWriter calls into SAX ContentHandler events. A started element is held open in
 * currentElement so that attributes and namespaces can still be added; its startElement is only
 * sent once later content, another element or an end forces it out.
 */
public class SAXStreamWriter implements XMLStreamWriter
{
    private static class ElementState {
        String namespaceURI;
        String localName;
        String qName;
        AttributesImpl attributes;
    }

    private ContentHandler handler;
    private LexicalHandler lexicalHandler;
    private NamespaceContextImpl context;
    private Stack<ElementState> stack = new Stack<ElementState>();
    
    private ElementState currentElement;
    /**
     * Set by writeEmptyElement; the next call that closes the current element also ends it, so no
     * children can be added to it.
     */
    private boolean emptyElementOpen;

    public SAXStreamWriter(SAXResult result) {
        handler = result.getHandler();
        lexicalHandler = result.getLexicalHandler();
        // One namespace scope is opened for each started element and closed in writeEndElement, so
        // the scope depth follows the element nesting.
        context = new NamespaceContextImpl();
    }

    /**
     * Nothing to close.
     */
    public void close() {
    }

    /**
     * Nothing is cached, so there is nothing to flush.
     */
    public void flush() {
    }

    ////////////////////////////////////////////////////////////////
    //
    // write document level.
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Start the document.
     *
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeStartDocument()
        throws XMLStreamException
    {
        writeStartDocument(null, null);
    }

    /**
     * Start the document.
     *
     * @param version the version of the xml document.
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeStartDocument(String version)
        throws XMLStreamException
    {
        writeStartDocument(null, version);
    }

    /**
     * Start the document. Encoding and version are ignored.
     *
     * @param encoding the encoding type of the xml document.
     * @param version the version of the xml document.
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeStartDocument(String encoding, String version)
        throws XMLStreamException
    {
        try {
            handler.startDocument();
        }
        catch (SAXException ex) {
            throw new XMLStreamException(ex);
        }
    }

    /**
     * write current opened elements with end tag
     * and then close document.
     *
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeEndDocument()
        throws XMLStreamException
    {
        // A pending start tag must be sent before the stack is unwound, or the last opened element
        // would never appear in the output.
        closeCurrentElement();
        while (!stack.isEmpty()) {
            writeEndElement();
        }
        try {
            handler.endDocument();
        }
        catch (SAXException ex) {
            throw new XMLStreamException(ex);
        }
    }
    ////////////////////////////////////////////////////////////////
    //
    // start/end element methods.
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Write start element with no prefix and no namespace.
     *
     * @param localName the local name of the element.
     * @throw XMLStreamException if the local name is null.
     */
    public void writeStartElement(String localName)
        throws XMLStreamException 
    {
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        writeStartElement("", localName, "");
    }

    /**
     * Write start element, automatically find a binding 
     * prefix for the namespaceURI. If the namespaceURI
     * already binds a prefix, that prefix will be used.
     *
     * @param namespaceURI the namespaceURI of the element.
     * @param localName the local name of the element.
     * @throw XMLStreamException if the namespaceURI is not bound.
     */
    public void writeStartElement(String namespaceURI, String localName)
        throws XMLStreamException 
    {
        // Only bindings made through setPrefix, setDefaultNamespace or the root context are found
        // here. Declarations written with writeNamespace do not bind a prefix.
        String prefix = context.getPrefix(namespaceURI);
        if (prefix == null) {
            throw new XMLStreamException("The namespace URI is not bound to any prefix");
        }
        writeStartElement(prefix, localName, namespaceURI);
    }

    /**
     * Write start element. Even if the namespaceURI already binds a prefix,
     * this prefix will be used to write the element.
     *
     * @param prefix the prefix of the element
     * @param localName the local name of the element.
     * @param namespaceURI the namespaceURI of the element.
     * @throw XMLStreamException if any argument is null.
     */
    public void writeStartElement(String prefix, String localName, String namespaceURI) 
        throws XMLStreamException 
    {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if (namespaceURI == null) {
            throw new XMLStreamException("Namespace URI cannot be null");
        }
        // Flushes any pending sibling or parent start tag first, so that SAX events arrive in
        // document order.
        closeCurrentElement();
        currentElement = new ElementState();
        currentElement.namespaceURI = namespaceURI;
        currentElement.localName = localName;
        currentElement.qName = XMLUtil.makeQName(namespaceURI, localName, prefix);
        currentElement.attributes = new AttributesImpl();

        // push namespace context.
        context.openScope();
    }

    /**
     * Sends the pending start tag, if there is one, and moves it onto the stack. An open empty
     * element is ended first; that path recurses into writeEndElement, which then finds its start
     * tag still pending here, sends it and immediately ends it.
     */
    private void closeCurrentElement()
        throws XMLStreamException 
    {
        if (emptyElementOpen) {
            emptyElementOpen = false;
            writeEndElement();
        }
        if (currentElement != null) {
            try {
                // invoke startElement callback with all collected namespaces
                // and attributes.
                handler.startElement(currentElement.namespaceURI, 
                                     currentElement.localName,
                                     currentElement.qName,
                                     currentElement.attributes);
                // The element is pushed only after the handler accepts startElement; if the
                // handler throws, the element stays pending.
                stack.push(currentElement);
                currentElement = null;
            }
            catch (SAXException ex) {
                throw new XMLStreamException(ex);
            }
        }
    }

    /**
     * Write end element of the innermost opened element.
     *
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeEndElement()
        throws XMLStreamException 
    {
        // Ending an element that still has a pending start tag first sends that tag, so an element
        // with no content yields a start and end pair.
        closeCurrentElement();
        context.closeScope();
        try {
            // With no open element, pop throws EmptyStackException rather than an
            // XMLStreamException.
            ElementState element = stack.pop();
            handler.endElement(element.namespaceURI, element.localName, element.qName);
        }
        catch (SAXException ex) {
            throw new XMLStreamException(ex);
        }
    }

    ////////////////////////////////////////////////////////////////
    //
    // write element utils.
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Write empty start/end element with no prefix and no namespace.
     *
     * @param localName the local name of the element.
     * @throw XMLStreamException if the local name is null.
     */
    public void writeEmptyElement(String localName) 
        throws XMLStreamException 
    {
        writeStartElement(localName);
        // The flag is set after writeStartElement returns, so the flag is not cleared by that
        // call's own closeCurrentElement.
        emptyElementOpen = true;
    }

    /**
     * Write empty start/end element, automatically find a binding 
     * prefix for the namespaceURI. If the namespaceURI already 
     * binds a prefix, that prefix will be used.
     *
     * @param namespaceURI the namespaceURI of the element.
     * @param localName the local name of the element.
     * @throw XMLStreamException if the namespaceURI is not bound.
     */
    public void writeEmptyElement(String namespaceURI, String localName)
        throws XMLStreamException 
    {
        writeStartElement(namespaceURI, localName);
        emptyElementOpen = true;
    }

    /**
     * Write empty start/end element with the given prefix.
     * Even if the namespaceURI already binds a prefix, the prefix
     * will be used to write the element.
     *
     * @param prefix the prefix of the element
     * @param localName the local name of the element.
     * @param namespaceURI the namespaceURI of the element.
     * @throw XMLStreamException if any argument is null.
     */
    public void writeEmptyElement(String prefix, String localName, String namespaceURI)
        throws XMLStreamException 
    {
        writeStartElement(prefix, localName, namespaceURI);
        emptyElementOpen = true;
    }

    ////////////////////////////////////////////////////////////////
    //
    // namespace context methods.
    //
    ////////////////////////////////////////////////////////////////

    /**
     * This method returns a namespace context used to look up
     * the prefix and uri bound by a XMLStreamWriter.
     */ 
    public NamespaceContext getNamespaceContext() {
        return context;
    }
    
    /**
     * Sets the root namespace context for prefix and uri bindings.
     * It is searched when a binding is not found in the writer's
     * own context, and replaces the current root namespace context.
     *
     * @param rootContext the root namespace context to use, may be null
     */ 
    public void setNamespaceContext(NamespaceContext rootContext) {
        context.setRootContext(rootContext);
    }
    
    /**
     * Gets the prefix the uri is bound to, relative to the current
     * namespace context and its root context.
     *
     * @param uri the uri to look up
     * @return the prefix that the uri is bound or null
     */
    public String getPrefix(String uri) {
        return context.getPrefix(uri);
    }
    
    /**
     * Binds the default prefix to the specified URI.
     * This does not cause any namespaces to be written.
     */
    public void setDefaultNamespace(String uri) {
        context.addNamespace("", uri);
    }
    
    /**
     * Sets the prefix the uri is bound to. This prefix is bound
     * in the scope of the current START...END block.  
     * This does not cause any namespaces to be written, they are
     * just bound for future reference.
     *
     * @param prefix the prefix to bind to the uri, may not be null
     * @param uri the uri to bind to the prefix, may not be null or empty
     */
    public void setPrefix(String prefix, String uri) {
        if (prefix == null) {
            throw new IllegalArgumentException("Prefix cannot be null");
        }
        if (uri == null || uri.length() == 0) {
            throw new IllegalArgumentException("The namespace URI cannot be null");
        }
        context.addNamespace(prefix, uri);
    }

    ////////////////////////////////////////////////////////////////
    //
    // namespace methods.
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Write default namespace to the opened element.
     *
     * @throws XMLStreamException if no opened element exists.
     */
    public void writeDefaultNamespace(String namespaceURI)
        throws XMLStreamException 
    {
        writeNamespace("", namespaceURI);
    }

    /**
     * Write namespace declaration to the opened element:
     * <code>&lt;elem xmlns:prefix="namespaceURI"&gt;</code>
     *
     * @param prefix the prefix to bind to the uri, may not be null
     * @param namespaceURI the uri to bind to the prefix, may not be null
     * @throws XMLStreamException if an argument is null or no opened element exists.
     */
    public void writeNamespace(String prefix, String namespaceURI)
        throws XMLStreamException 
    {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (namespaceURI == null) {
            throw new XMLStreamException("NamespaceURI cannot be null");
        }
        // Declarations can only be attached while the start tag has not been sent yet, that is,
        // right after a start element and before any content.
        if (currentElement == null) {
            throw new XMLStreamException("The current node does not allow namespaces");
        }
        // write xmlns attribute.
        String qname = XMLUtil.makeXMLNS(prefix);
        // For the default namespace the local name is empty.
        currentElement.attributes.addAttribute("http://www.w3.org/2000/xmlns/", prefix, 
                                               qname, "CDATA", namespaceURI);
    }

    ////////////////////////////////////////////////////////////////
    //
    // attributes methods.
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Write attribute/value to current open element.
     *
     * @param localName the local name of attribute.
     * @param value the attribute value.
     * @throws XMLStreamException if no opened element exists.
     */
    public void writeAttribute(String localName, String value)
        throws XMLStreamException 
    {
        writeAttribute("", "", localName, value);
    }

    /**
     * Write namespaceURI:attribute/value to current open element,
     * using the prefix bound to the namespaceURI.
     *
     * @param namespaceURI the namespaceURI of attribute.
     * @param localName the local name of attribute.
     * @param value the attribute value.
     * @throws XMLStreamException if the namespaceURI is not bound or no opened element exists.
     */
    public void writeAttribute(String namespaceURI, String localName, String value)
        throws XMLStreamException 
    {
        // If the URI is not bound, prefix is null and the four-argument form rejects it with
        // "Prefix cannot be null".
        String prefix = context.getPrefix(namespaceURI);
        writeAttribute(prefix, namespaceURI, localName, value);
    }

    /**
     * Write prefix:attribute/value with the given namespaceURI
     * to the current open element.
     * (There is no requirement that the prefixes be declared
     * before they are used here.)
     *
     * @throws XMLStreamException if an argument is null or no opened element exists.
     */
    public void writeAttribute(String prefix, String namespaceURI, 
                               String localName, String value)
        throws XMLStreamException 
    {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (namespaceURI == null) {
            throw new XMLStreamException("Namespace uri cannot be null");
        }
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if (value == null) {
            throw new XMLStreamException("Attribute value cannot be null");
        }
        // Attributes are only accepted while the start tag is still pending, because SAX delivers
        // attributes together with startElement.
        if (currentElement == null) {
            throw new XMLStreamException("The current node does not allow attributes");
        }
        // write attribute.
        String qname = XMLUtil.makeQName(namespaceURI, localName, prefix);
        currentElement.attributes.addAttribute(namespaceURI, localName, 
                                               qname, "CDATA", value);
    }

    ////////////////////////////////////////////////////////////////
    //
    // write characters and others.
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Write characters to current open element.
     *
     * @param text the string to write.
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeCharacters(String text)
        throws XMLStreamException 
    {
        char[] chars = text.toCharArray();
        writeCharacters(chars, 0, chars.length);
    }
    
    /**
     * Write characters to current open element.
     *
     * @param buf the buffer to write.
     * @param off  the character offset into the text field data.
     * @param len  the number of characters to write.
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeCharacters(char[] buf, int off, int len)
        throws XMLStreamException 
    {
        closeCurrentElement();
        try {
            handler.characters(buf, off, len);
        }
        catch (SAXException ex) {
            throw new XMLStreamException(ex);
        }
    }

    /**
     * Write CData section, marked as CDATA if a lexical handler exists.
     *
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeCData(String text)
        throws XMLStreamException 
    {
        closeCurrentElement();
        try {
            char[] buf = text.toCharArray();
            // Without a lexical handler the CDATA content is sent as plain characters, so the
            // CDATA markers are lost.
            if (lexicalHandler != null) {
                lexicalHandler.startCDATA();
                handler.characters(buf, 0, buf.length);
                lexicalHandler.endCDATA();
            }
            else {
                handler.characters(buf, 0, buf.length);
            }
        }
        catch (SAXException ex) {
            throw new XMLStreamException(ex);
        }
    }

    /**
     * Write entity ref.
     */
    public void writeEntityRef(String name)
        throws XMLStreamException {
        // not implemented.
    }

    /**
     * Write processing instruction.
     *
     * @param target the target.
     * @param value the value.
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeProcessingInstruction(String target, String value)
        throws XMLStreamException 
    {
        closeCurrentElement();
        try {
            handler.processingInstruction(target, value);
        }
        catch (SAXException ex) {
            throw new XMLStreamException(ex);
        }    
    }

    /**
     * Write processing instruction.
     *
     * @param target the target.
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeProcessingInstruction(String target)
        throws XMLStreamException 
    {
        writeProcessingInstruction(target, null);
    }

    /**
     * Write comment if a lexical handler exists.
     *
     * @throws XMLStreamException if the handler reports an error.
     */
    public void writeComment(String data)
        throws XMLStreamException 
    {
        // Without a lexical handler the comment is dropped silently, and a pending start tag is
        // not flushed either.
        if (lexicalHandler != null) {
            closeCurrentElement();
            try {
                char[] buf = data.toCharArray();
                lexicalHandler.comment(buf, 0, buf.length);
            }
            catch (SAXException ex) {
                throw new XMLStreamException(ex);
            }    
        }
    }

    /**
     * Write DTD to the output stream
     * @param dtd the dtd to be written
     * @throws UnsupportedOperationException always.
     */
    public void writeDTD(String dtd)
        throws XMLStreamException 
    {
        // not supported.
        throw new UnsupportedOperationException();
    }

    /**
     * Get the value of a feature/property from the underlying implementation
     * @param name The name of the property to get
     * @return always null
     */
    public Object getProperty(String name)
    {
        // directly return null for all properties.
        return null;
    }
}
