package com.fensalor.xml.stream.event;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.events.Namespace;

/**
 * Namespace declaration event; as an attribute it is xmlns or xmlns:prefix with the URI as value.
 */
public class NamespaceImpl extends AttributeImpl implements Namespace {
    /**
     * Empty means the default namespace; setPrefix never leaves it null.
     */
    private String prefix = "";
    private String namespaceURI;

    /**
     * Until setPrefix is called the attribute name is null, though the prefix already reads as the
     * default.
     */
    public NamespaceImpl() {
        super(NAMESPACE);
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * A null prefix stands for the default namespace.
     */
    public void setPrefix(String prefix) {
        this.prefix = (prefix == null) ? "" : prefix;
        // Default declarations are named xmlns; otherwise the prefix is the local part under
        // prefix xmlns, e.g. "a" gives xmlns:a. Both are in the XMLNS namespace.
        if (this.prefix.length() == 0)
            setName(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE));
        else
            setName(new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, this.prefix,
                              XMLConstants.XMLNS_ATTRIBUTE));
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
        // Also set as the attribute value, so the event reads alike as a Namespace and as an
        // Attribute.
        setValue(namespaceURI);
    }

    public boolean isDefaultNamespaceDeclaration() {
        return prefix.length() == 0;
    }
}
