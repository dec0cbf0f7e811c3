/*
 * Lets the Jaxen XPath engine walk the bean tree. The root bean maps to the document node, other
 * beans to elements, Attribute objects to attributes, and Strings in content lists to text.
 * Namespaces, comments and processing instructions are reported as absent. The class holds no
 * state, so one instance from getInstance serves every query, and parseXPath ties expressions back
 * to DDBeanXPath.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.DefaultNavigator;
import com.fensalor.org.jaxen.FunctionCallException;
import com.fensalor.org.jaxen.XPath;
import com.fensalor.org.jaxen.saxpath.SAXPathException;
import com.fensalor.org.jaxen.util.SingleObjectIterator;

import java.util.Iterator;

public class DDBeanNavigator extends DefaultNavigator {
    private static final DDBeanNavigator singleton = new DDBeanNavigator();

    public static DDBeanNavigator getInstance() {
        return singleton;
    }

    public Iterator getChildAxisIterator(Object contextNode) {
        if (contextNode instanceof DDBeanImpl) {
            // The child axis holds text strings as well as child beans, and is null when the bean
            // has no content.
            return ((DDBeanImpl)contextNode).childIterator();
        }
        return null;
    }

    public Iterator getParentAxisIterator(Object contextNode) {
        Object parent = null;
        if (contextNode instanceof DDBeanRootImpl) {
            // The parent axis of the root bean yields the root itself rather than nothing.
            parent = contextNode;
        } else if (contextNode instanceof DDBeanImpl) {
            parent = ((DDBeanImpl)contextNode).getParent();
        } else if (contextNode instanceof Attribute) {
            parent = ((Attribute)contextNode).getParent();
        }

        // A bean whose parent link is null yields null instead of an iterator.
        if (parent == null) {
            return null;
        }
        return new SingleObjectIterator(parent);
    }

    public Iterator getAttributeAxisIterator(Object contextNode) {
        if (contextNode instanceof DDBeanImpl) {
            return ((DDBeanImpl)contextNode).attributeIterator();
        }
        return null;
    }

    public Iterator getNamespaceAxisIterator(Object contextNode){
        // no namespace
        return null;
    }

    public Object getDocument(String url) throws FunctionCallException {
        try {
            DDBeanParser parser = new DDBeanParser();
            // Parses without validation into a new root bean; any failure is rethrown as
            // FunctionCallException carrying the URI.
            return parser.parse(url, false);
        } catch (Exception ex) {
            throw new FunctionCallException("Failed to parse document for URI: " + url, ex);
        }
    }

    public Object getDocumentNode(Object contextNode) {
        if (contextNode instanceof DDBeanImpl) {
            // For the root bean this returns the root itself, since its root field points to
            // itself.
            return ((DDBeanImpl)contextNode).getRoot();
        }
        if (contextNode instanceof Attribute) {
            return ((Attribute)contextNode).getParent().getRoot();
        }
        return null;
    }

    public Object getParentNode(Object contextNode) {
        if (contextNode instanceof DDBeanImpl) {
            return ((DDBeanImpl)contextNode).getParent();
        }
        if (contextNode instanceof Attribute) {
            return ((Attribute)contextNode).getParent();
        }
        return null;
    }

    public String getElementNamespaceUri(Object element) {
        return null;
    }

    public String getElementName(Object element) {
        // no prefix in element name since no namespace
        return ((DDBeanImpl)element).getName();
    }

    public String getElementQName(Object element) {
        return ((DDBeanImpl)element).getName();
    }

    public String getAttributeNamespaceUri(Object attribute) {
        return null;
    }

    public String getAttributeName(Object attribute) {
        return ((Attribute)attribute).getName();
    }

    public String getAttributeQName(Object attribute) {
        return ((Attribute)attribute).getName();
    }

    public boolean isDocument(Object object) {
        return object instanceof DDBeanRootImpl;
    }

    public boolean isElement(Object object) {
        // The root is a DDBeanImpl subclass, so it is excluded here so that isDocument and
        // isElement are never both true.
        return object instanceof DDBeanImpl && !(object instanceof DDBeanRootImpl);
    }

    public boolean isAttribute(Object object) {
        return object instanceof Attribute;
    }

    public boolean isNamespace(Object object) {
        // no namespace
        return false;
    }

    public boolean isComment(Object object) {
        // no comment
        return false;
    }

    public boolean isText(Object object) {
        // Any String counts as text, matching how text is stored in content lists.
        return object instanceof String;
    }

    public boolean isProcessingInstruction(Object object){
        // no processing instruction
        return false;
    }

    public String getCommentStringValue(Object contextNode){
        return null;
    }

    public String getElementStringValue(Object element) {
        // Gives only the element's direct text, not the text of descendants.
        return ((DDBeanImpl)element).getText();
    }

    public String getAttributeStringValue(Object attribute) {
        return ((Attribute)attribute).getValue();
    }

    public String getNamespaceStringValue(Object namespace) {
        // no namespace
        return null;
    }

    public String getTextStringValue(Object text) {
        return (String)text;
    }

    public String getNamespacePrefix(Object namespace) {
        // no namespace
        return null;
    }

    public String translateNamespacePrefixToUri(String prefix, Object element) {
        // no namespace
        return null;
    }

    public XPath parseXPath(String xpath) throws SAXPathException {
        return DDBeanXPath.newInstance(xpath);
    }
    
    // node type codes: 9 document, 1 element, 2 attribute, 3 text, 14 unknown
    public short getNodeType (Object node) {
        // The root check must come before the DDBeanImpl check, because the root is also a
        // DDBeanImpl.
        if (node instanceof DDBeanRootImpl) {
            return 9;
        }
        if (node instanceof DDBeanImpl) {
            return 1;
        }
        if (node instanceof Attribute) {
            return 2;
        }
        if (node instanceof String) {
            return 3;
        }
        return 14;
    }
 
}
