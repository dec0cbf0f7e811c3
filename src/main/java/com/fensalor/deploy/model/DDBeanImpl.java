/*
 * Represents one element of an in-memory XML document as a deployment-descriptor bean. Each bean
 * holds its name, an absolute path built from its parent's path, an attribute list, and content
 * that is null, a single String, or a mixed list of text strings and child beans in document
 * order. Every mutation (setText, addText, setAttribute, addChildBean, detach) reports to the root
 * bean so that XPath listeners can fire. XPath queries are compiled with DDBeanXPath and walk the
 * tree through DDBeanNavigator, and writeXml serializes the subtree recursively.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.JaxenException;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.XpathListener;

public class DDBeanImpl implements DDBean {
    protected DDBeanImpl parent;
    protected DDBeanRootImpl root;
    protected String name;
    protected String path;
    protected Object content; // String or List of text and child beans
    protected ArrayList<Attribute> attributes;

    // get content as a List. initially content is null or a String.
    protected List getContentList() {
        if (!(content instanceof List) ) {
            // A String already present becomes the first list entry, so existing text stays ahead
            // of children added later: content "abc" followed by addChildBean("x") gives ["abc",
            // x].
            List list = new ArrayList();
            if (content != null) {
                list.add((String)content);
            }
            content = list;
        }
        return (List)content;
    }

    DDBeanImpl(DDBeanImpl parent, String name) {
        this.parent = parent;
        this.name = name;
        // A bean with no parent gets neither root nor path here; the root bean sets both itself.
        if (parent != null) {
            root = (DDBeanRootImpl) parent.getRoot();
            String p = parent.getXpath();
            // Avoids a doubled slash under the root: parent "/" and name "web-app" give
            // "/web-app", then "/web-app" and "servlet" give "/web-app/servlet".
            if (!p.endsWith("/")) {
                p = p.concat("/");
            }
            p = p.concat(name);
            this.path = p;
        }
    }

    public DDBean getParent() {
        return parent;
    }

    public DDBeanRoot getRoot() {
        return root;
    }

    public String getName() {
        return name;
    }

    public String getXpath() {
        return path;
    }

    public String getText() {
        if (content == null) {
            return "";
        }
        if (content instanceof String) {
            return (String)content;
        }
        List list = (List)content;
        // Joins only the text entries at this level and skips child beans, so ["a", child, "b"]
        // yields "ab".
        StringBuffer sb = new StringBuffer();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            Object obj = list.get(i);
            if (obj instanceof String) {
                sb.append((String)obj);
            }
        }
        return sb.toString();
    }

    public void setText(String text) {
        // Replaces the whole content, so any child beans held in a list are no longer part of this
        // bean's content.
        content = text;
        root.beanChanged(this);
    }

    public void addText(String text) {
        if (content == null) {
            content = text;
        } else if (content instanceof String) {
            // Joins with no separator: "ab" then "cd" gives "abcd"; once content is a list, the
            // text becomes a new entry after the last child.
            content = ((String)content).concat(text);
        } else {
            getContentList().add(text);
        }
        root.beanChanged(this);
    }

    public String getAttribute(String name) {
        if (attributes != null) {
            for (Attribute a : attributes) {
                if (a.getName().equals(name)) {
                    return a.getValue();
                }
            }
        }
        return null;
    }

    public void setAttribute(String name, String value) {
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                Attribute a = attributes.get(i);
                if (a.getName().equals(name)) {
                    // A null value removes an existing attribute; for a name not present, a null
                    // value does nothing and fires no event.
                    if (value == null) {
                        attributes.remove(i);
                    } else {
                        // Changing a value in place keeps the attribute's position, and writeXml
                        // keeps that order.
                        a.setValue(value);
                    }
                    root.beanChanged(this);
                    return;
                }
            }
        }

        if (value != null) {
            if (attributes == null) {
                attributes = new ArrayList<Attribute>();
            }
            attributes.add(new Attribute(this, name, value));
            root.beanChanged(this);
        }
    }

    public Iterator<Attribute> attributeIterator() {
        if (attributes == null) {
            // Returns null rather than an empty iterator; the navigator passes this straight
            // through as the attribute axis.
            return null;
        } else {
            return attributes.iterator();
        }
    }

    public String getId() {
        return getAttribute("id");
    }

    public void setId(String id) {
        setAttribute("id", id);
    }

    public DDBeanImpl addChildBean(String name) {
        DDBeanImpl child = new DDBeanImpl(this, name);
        getContentList().add(child);
        root.beanAdded(child);
        return child;
    }

    public DDBeanImpl addChildBean(String name, String text) {
        addChildBean(name).setText(text);
        return this;
    }

    public Iterator childIterator() {
        if (content == null) {
            return null;
        }
        // Forces list form so the iterator yields both text strings and child beans.
        return getContentList().iterator();
    }

    public DDBean[] getChildBean(String xpath) {
        try {
            DDBeanXPath xpa = DDBeanXPath.newInstance(xpath);
            List result = xpa.selectNodes(this);
            // Both no match and an expression error give null, never an empty array.
            if (result == null || result.size() == 0) {
                return null;
            }
            // only keep DDBean objects (DDBeanImpl)
            for (Iterator<Object> it = result.iterator(); it.hasNext();) {
                Object node = it.next();
                // Text strings and attributes picked by the expression are dropped, leaving only
                // beans.
                if (!(node instanceof DDBean)) {
                    it.remove();
                }
            }
            if (result.isEmpty()) {
                return null;
            }
            return (DDBean[])result.toArray(new DDBean[result.size()]);
        } catch (JaxenException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String[] getText(String xpath) {
        try {
            DDBeanXPath xpa = DDBeanXPath.newInstance(xpath);
            List result = xpa.selectNodes(this);
            if (result == null || result.size() == 0) {
                return null;
            }
            String[] res = new String[result.size()];
            // One entry per selected node: a bean gives its own direct text, an attribute its
            // value, and any other node its toString.
            for (int i = 0; i < res.length; i++) {
                Object obj = result.get(i);
                if (obj instanceof DDBean) {
                    res[i] = ((DDBean)obj).getText();
                } else if (obj instanceof Attribute) {
                    res[i] = ((Attribute)obj).getValue();
                } else {
                    res[i] = obj.toString();
                }
            }
            return res;
        } catch (JaxenException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void detach() {
        // The root bean has no parent, so detaching it does nothing.
        if (parent != null) {
            // The removal event fires while the bean is still attached, before it leaves the
            // parent's content and loses its links.
            root.beanRemoved(this);
            parent.removeChildBean(this);
            parent = null;
            root = null;
        }
    }

    protected boolean removeChildBean(DDBeanImpl child) {
        if (content instanceof List) {
            List list = (List)content;
            int len = list.size();
            for (int i = 0; i < len; i++) {
                Object obj = list.get(i);
                // Matches by identity and removes only the first occurrence; returns false when
                // the content is not a list.
                if (obj == child) {
                    list.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public void addXpathListener(String xpath, XpathListener xpl) {
        if (!xpath.startsWith("/")) {
            // Relative paths are resolved against this bean, so "servlet" on "/web-app" registers
            // "/web-app/servlet".
            xpath = getXpath() + "/" + xpath;
        }
        root.addXpathListener(xpath, xpl);
    }

    public void removeXpathListener(String xpath, XpathListener xpl) {
        if (!xpath.startsWith("/")) {
            xpath = getXpath() + "/" + xpath;
        }
        root.removeXpathListener(xpath, xpl);
    }
    
    public String[] getAttributeNames() {
        if (attributes == null) {
            // Unlike attributeIterator, this returns an empty array rather than null; names come
            // in insertion order.
            return new String[0];
        }
        
        String[] res = new String[attributes.size()];
        for (int i = 0; i < attributes.size(); i ++) {
            res[i] = attributes.get(i).getName();
        }
        
        return res;
    }
    
    public String getAttributeValue(String name) {
        return getAttribute(name);
    }

    public void writeXml(XmlWriter out) throws IOException {
        out.writeStartTag(name);
        // Attributes are written before any content, as the opening tag requires.
        if (attributes != null) {
            for (Attribute a : attributes) {
                a.writeXml(out);
            }
        }
        if (content instanceof String) {
            out.writeText((String)content);
        } else if (content instanceof List) {
            List list = (List)content;
            int len = list.size();
            for (int i = 0; i < len; i++) {
                Object obj = list.get(i);
                // Any non-String entry is cast to DDBeanImpl.
                if (obj instanceof String) {
                    out.writeText((String)obj);
                } else {
                    ((DDBeanImpl)obj).writeXml(out);
                }
            }
        }
        out.writeEndTag(name);
    }
}
