/*
 * Presents a DOM node and its descendants as a StAX pull cursor, with `current` as the cursor node
 * and `state` as the event type reported for it. Each `next()` call walks depth-first: into the
 * first child, otherwise to the next sibling, otherwise up to the parent, which is reported as
 * END_ELEMENT. Each time the cursor lands on an element, its attributes are split into namespace
 * declarations and ordinary attributes, and the namespace context gets a scope per element. The
 * walk never leaves `root`: neither the siblings of `root` nor its parent are visited.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.parser.AttributesImpl;
import com.fensalor.xml.parser.Namespaces;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Implementation of the XMLStreamReader interface over a DOM tree.
 *
 * @see javax.xml.stream.XMLStreamReader
 */
public class DOMStreamReader extends AbstractXMLStreamReader
{
    /**
     * Node the walk is confined to; `moveRight` and `moveUp` stop here.
     */
    private Node root;
    private Node current;
    /**
     * Event type of the cursor; END_ELEMENT is reported on the element node itself, so `current`
     * alone does not give the event.
     */
    private int state;
    /**
     * Ordinary attributes of `current`, rebuilt on each arrival at an element, both at its start
     * and at its end.
     */
    private AttributesImpl attributes;
    /**
     * Namespace declarations of `current`, kept apart from `attributes` so they are not counted as
     * attributes.
     */
    private Namespaces namespaces;
    /**
     * Scoped prefix bindings that stay valid while the cursor is inside an element.
     */
    private NamespaceContextImpl context;

    public DOMStreamReader(Node root)
    {
        this.root = root;
        attributes = new AttributesImpl();
        namespaces = new Namespaces();
        context = new NamespaceContextImpl();
        // The first event is set by the root's type: START_DOCUMENT for a Document, START_ELEMENT
        // for an Element, or for example CHARACTERS for a text node, which the next call turns
        // into END_DOCUMENT.
        moveToNode(root);
    }

    @Override
    public int next() throws XMLStreamException
    {
        if (state == END_DOCUMENT)
            return END_DOCUMENT;

        // The element's scope is closed only on the call after its END_ELEMENT, so its bindings
        // stay visible while that event is current.
        if (state == END_ELEMENT)
            context.closeScope();

        if (state == START_DOCUMENT) {
            if(!moveDown()) { /* document has no children */
                state = END_DOCUMENT;
            }
        } else if (state == START_ELEMENT){
            // A childless element changes from START_ELEMENT to END_ELEMENT on the same node; its
            // attribute lists are not rebuilt and still describe it.
            if (!moveDown())
                state = END_ELEMENT;
        } else { // any other event: go to the next sibling, else climb to the parent
            // Reached for END_ELEMENT and for every leaf event, such as text, comments and PIs,
            // since these have no children to visit.
            if (moveRight())
                return state;
            if (moveUp()) {
                return state;
            }
            // Reached only when `current` is the root, or a node with no parent.
            state = END_DOCUMENT;
        }
        return state;
    }

    @Override
    public int getEventType()
    {
        return state;
    }

    private boolean moveDown()
    {
        Node next = current.getFirstChild();
        if (next != null) {
            moveToNode(next);
            return true;
        }
        return false;
    }

    private boolean moveRight()
    {
        // Without this check, a root element would report its own siblings.
        if (current != root) {
            Node next = current.getNextSibling();
            if (next != null) {
                moveToNode(next);
                return true;
            }
        }
        return false;
    }

    private boolean moveUp()
    {
        if (current != root) {
            Node next = current.getParentNode();
            if (next != null) {
                current = next;
                // Climbing to the Document ends the stream directly, with no END_ELEMENT for it.
                if (next.getNodeType() == Node.DOCUMENT_NODE) {
                    state = END_DOCUMENT;
                } else {
                    // `state` must be set before `makeAttributeList`, so that the lists are
                    // rebuilt for `getAttributeCount` at the end tag but the bindings are not
                    // added a second time.
                    state = END_ELEMENT;
                    makeAttributeList();
                }
                return true;
            }
        }
        return false;
    }

    private void moveToNode(Node node)
    {
        current = node;
        state = nodeToEventType(node);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // The scope is opened before `makeAttributeList` adds this element's bindings, which
            // matches the `closeScope` in `next()` after its END_ELEMENT.
            context.openScope();
            makeAttributeList();
        }
    }

    private int nodeToEventType(Node node)
    {
        switch (node.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
                return CDATA;
            case Node.COMMENT_NODE:
                return COMMENT;
            case Node.TEXT_NODE:
                return CHARACTERS;
            case Node.ELEMENT_NODE:
                return START_ELEMENT;
            case Node.PROCESSING_INSTRUCTION_NODE:
                return PROCESSING_INSTRUCTION;
            case Node.ENTITY_REFERENCE_NODE:
                return ENTITY_REFERENCE;
            case Node.DOCUMENT_TYPE_NODE:
                return DTD;
            case Node.DOCUMENT_NODE:
                return START_DOCUMENT;
            default:
                // Covers the other DOM types, such as Attr and DocumentFragment, which have no
                // StAX event.
                throw new IllegalStateException("Current node type is not supported");
        }
    }

    @Override
    public String getNamespaceURI()
    {
        return current.getNamespaceURI();
    }

    @Override
    public String getLocalName()
    {
        String name = current.getLocalName();
        if (name == null) {
            // A node created without namespace support has a null local name, so the full node
            // name is used, for example "a:b" for `createElement("a:b")`.
            name = current.getNodeName();
        }
        return name;
    }

    @Override
    public String getPrefix()
    {
        return current.getPrefix();
    }

    private void ensureAttributes()
    {
        // Checks the node type rather than `state`, so attribute and namespace access works at
        // both START_ELEMENT and END_ELEMENT.
        if (current.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalStateException("Expected start or end tag");
        }
    }

    private void makeAttributeList()
    {
        attributes.clear();
        namespaces.clear();
        NamedNodeMap atts = current.getAttributes();
        int length = atts.getLength();
        for (int i = 0; i < length; i++) {
            Attr attr = (Attr) atts.item(i);
            String uri = attr.getNamespaceURI();
            // Attributes in the XMLNS namespace are declarations: `xmlns:p="u"` is stored as
            // prefix "p", and a bare `xmlns="u"` has local name "xmlns", which is mapped to "" for
            // the default namespace.
            if (uri != null && uri.equals("http://www.w3.org/2000/xmlns/")) {
                String prefix = attr.getLocalName();
                if (prefix != null && prefix.equals("xmlns")) {
                    prefix = "";
                }
                namespaces.addNamespace(prefix, attr.getValue());
            } else {
                // The type is null because DOM attributes carry no declared type here.
                attributes.addAttribute(attr.getNamespaceURI(), attr.getLocalName(), attr.getNodeName(), null, attr.getValue());
            }
        }
        // Only the start tag binds the prefixes; at the end tag, the lists are refilled without
        // touching the context.
        if (state == START_ELEMENT) {
            for (int i = 0; i < namespaces.getLength(); i++) {
                context.addNamespace(namespaces.getPrefix(i), namespaces.getNamespaceURI(i));
            }
        }
    }

    @Override
    public String getAttributeValue(String uri, String localName)
    {
        ensureAttributes();
        if (localName == null)
            throw new IllegalArgumentException("the attribute name cannot be null");
        if (uri == null) {
            // `getAttribute` returns "" for a missing attribute, so `hasAttribute` is what tells
            // absent, which gives null, from empty.
            return ((Element) current).hasAttribute(localName) ? ((Element) current).getAttribute(localName) : null;
        } else {
            return ((Element) current).hasAttributeNS(uri, localName) ? ((Element) current).getAttributeNS(uri, localName) : null;
        }
    }

    @Override
    public int getAttributeCount()
    {
        ensureAttributes();
        return attributes.getLength();
    }

    @Override
    public int getNamespaceCount()
    {
        ensureAttributes();
        return namespaces.getLength();
    }

    @Override
    public String getAttributeNamespace(int index)
    {
        ensureAttributes();
        String uri = attributes.getURI(index);
        // A stored empty URI means no namespace and is reported as null.
        if (uri != null && uri.length() == 0) {
            uri = null;
        }
        return uri;
    }

    @Override
    public String getAttributeLocalName(int index)
    {
        ensureAttributes();
        String name = attributes.getLocalName(index);
        // Attributes created without namespace support have no local name, so the qualified name
        // is used instead.
        if (name == null || name.length() == 0) {
            name = attributes.getQName(index);
        }
        return name;
    }

    @Override
    public String getAttributePrefix(int index)
    {
        ensureAttributes();
        return XMLUtil.prefixOf(attributes.getQName(index));
    }

    @Override
    public String getAttributeType(int index)
    {
        ensureAttributes();
        return attributes.getType(index);
    }

    @Override
    public String getAttributeValue(int index)
    {
        ensureAttributes();
        return attributes.getValue(index);
    }

    @Override
    public boolean isAttributeSpecified(int index)
    {
        ensureAttributes();
        return attributes.getSpecifiedValue(index) != null;
    }

    @Override
    public String getNamespaceURI(int index)
    {
        ensureAttributes();
        return namespaces.getNamespaceURI(index);
    }

    @Override
    public String getNamespacePrefix(int index)
    {
        ensureAttributes();
        String prefix = namespaces.getPrefix(index);
        // The default namespace is stored under "" but is reported as a null prefix.
        if (prefix != null && prefix.length() == 0) {
            prefix = null;
        }
        return prefix;
    }

    @Override
    public String getNamespaceURI(String prefix)
    {
        return context.getNamespaceURI(prefix);
    }

    public String getPrefix(String uri)
    {
        return context.getPrefix(uri);
    }

    public Iterator getPrefixes(String uri)
    {
        return context.getPrefixes(uri);
    }

    @Override
    public NamespaceContext getNamespaceContext()
    {
        return context;
    }

    @Override
    public String getText()
    {
        if (hasText()) {
            // An entity reference has no node value; its replacement text is in its children.
            String value = state == ENTITY_REFERENCE ? current.getTextContent() : current.getNodeValue();
            // Nodes such as an empty comment may have a null value, and `getText` returns "" for
            // them instead.
            if (value == null) {
                value = "";
            }
            return value;
        }
        throw new IllegalStateException();
    }

    @Override
    public String getPITarget()
    {
        if (state != PROCESSING_INSTRUCTION) {
            throw new IllegalStateException();
        }
        return ((ProcessingInstruction) current).getTarget();
    }

    @Override
    public String getPIData()
    {
        if (state != PROCESSING_INSTRUCTION) {
            throw new IllegalStateException();
        }
        return ((ProcessingInstruction) current).getData();
    }

    /**
     * The reader holds no resources, so this does nothing.
     */
    @Override
    public void close()
    {
    }

}
