package com.fensalor.web.jsp.tree;

import com.fensalor.util.Utils;
import com.fensalor.web.jsp.taglib.Function;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.TargetLocation;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public abstract class Node {
    //-- Static definitions

    /** Root node */
    public static final int ROOT = 0;

    /** Template text */
    public static final int TEMPLATE_TEXT = 1;

    /** A JSP document template */
    public static final int DOCUMENT_TEMPLATE = 2;

    /** Extension tag that should be recognized */
    public static final int EXTENSION_TAG = 3;

    /** <jsp:attribute> */
    public static final int ATTRIBUTE = 4;

    /** EL expression */
    public static final int EL_EXPRESSION = 5;

    /** <jsp:scriptlet> */
    public static final int SCRIPTLET = 6;

    /** <jsp:expression> */
    public static final int EXPRESSION = 7;

    /** <jsp:declaration> */
    public static final int DECLARATION = 8;

    /** <jsp:include> */
    public static final int JSP_INCLUDE = 9;

    /** <jsp:forward> */
    public static final int JSP_FORWARD = 10;

    /** <jsp:param> */
    public static final int JSP_PARAM = 11;

    /** <jsp:usebean> */
    public static final int JSP_USEBEAN = 12;

    /** <jsp:getProperty> */
    public static final int JSP_GETPROPERTY = 13;

    /** <jsp:setProperty> */
    public static final int JSP_SETPROPERTY = 14;

    /** <jsp:plugin> */
    public static final int JSP_PLUGIN = 15;

    /** <jsp:params> */
    public static final int JSP_PARAMS = 16;

    /** <jsp:fallback> */
    public static final int JSP_FALLBACK = 17;

    /** <jsp:element> */
    public static final int JSP_ELEMENT = 18;

    /** <jsp:invoke> */
    public static final int JSP_INVOKE = 19;

    /** <jsp:doBody> */
    public static final int JSP_DOBODY = 20;

    /** <jsp:body> */
    public static final int JSP_BODY = 21;

    /** <jsp:root> */
    public static final int JSP_ROOT = 22;

    /** <jsp:output> */
    public static final int JSP_OUTPUT = 23;

    /** <jsp:text> */
    public static final int JSP_TEXT = 24;

    /** An XML element that should not be recognized */
    public static final int ERROR = 25;

    /**
     * The namespace URI used for special JSP elements.
     */
    public static final String JSP_NS = "http://java.sun.com/JSP/Page";

    /**
     * The URN prefix to reference tags in implicit TLD's.
     */
    public static final String JSPTAGDIR_URN = "urn:jsptagdir:";

    /**
     * The URN prefix to reference tags in explicit TLD's.
     */
    public static final String JSPTLD_URN = "urn:jsptld:";

    public static final String JSP_ID_PREFIX = "jspid_";
    public static final String BODY_ID_PREFIX = "body-" + JSP_ID_PREFIX;

    //-- Attribute returned by getType()

    private int type;
    private String tag; //Tag-name with namespace prefix, ex. c:set

    //-- Instance variables

    private Map<String, Attribute> attributes;
    private Map<String, VariableInfo> variableInfos;

    /**
     * An unique id to identify this node.
     */
    private long id;

    private Location location;
    private List<TargetLocation> targetLocations;

    private Node firstChild;
    private Node lastChild;
    private Node previousSibling;
    private Node nextSibling;
    private Node parent;

    /**
     * Indexed by node type, so entry order must match the type constants 0 to 25. A null entry
     * means any attribute name is accepted; an empty array means none is.
     */
    static final String[][] validAttributeNames = {
        null, /*ROOT*/
        {}, //TEMPLATE_TEXT
        null, /*DOCUMENT_TEMPLATE*/
        null, /*EXTENSION_TAG*/
        {"name", "trim", "omit"}, //ATTRIBUTE
        {}, /*EL_EXPRESSION*/
        {}, /*SCRIPTLET*/
        {}, /*EXPRESSION*/
        {}, /*DECLARATION*/
        {"page", "flush"}, // INCLUDE
        {"page"}, // FORWARD
        {"name", "value"}, // PARAM
        {"id", "scope", "type", "class", "beanName"}, // USEBEAN
        {"name", "property"}, // GETPROPERTY
        {"name", "property", "param", "value"}, // SETPROPERTY
        {"type", "code", "codebase", "archive", "jreversion", "name",
            "align", "width", "height", "hspace", "vspace",
            "nspluginurl", "iepluginurl"}, //PLUGIN
        {}, //PARAMS
        {}, //FALLBACK
        null, /*JSP_ELEMENT*/
        {"fragment", "var", "varReader", "scope"}, // INVOKE
        {"var", "varReader", "scope"}, // DO_BODY
        {}, //BODY
        {"version"}, //JSP_ROOT
        {"omit-xml-declaration", "doctype-root-element",
            "doctype-system", "doctype-public"}, //JSP_OUTPUT
        {}, /*JSP_TEXT*/
        null, /*ERROR*/
    };

    /**
     * Indexed by node type like validAttributeNames. A null or empty entry means nothing is
     * required.
     */
    static final String[][] requiredAttributeNames = {
        null, /*ROOT*/
        null, //TEMPLATE_TEXT
        null, /*DOCUMENT_TEMPLATE*/
        null, /*EXTENSION_TAG*/
        {"name"}, //ATTRIBUTE
        null, /*EL_EXPRESSION*/
        null, /*SCRIPTLET*/
        null, /*EXPRESSION*/
        null, /*DECLARATION*/
        {"page"}, // INCLUDE
        {"page"}, // FORWARD
        {"name", "value"}, // PARAM
        {"id"}, // USEBEAN
        {"name", "property"}, // GETPROPERTY
        {"name", "property"}, // SETPROPERTY
        {"type", "code"}, //PLUGIN
        null, /*PARAMS*/
        null, /*FALLBACK*/
        null, /*JSP_ELEMENT*/
        {"fragment"}, // INVOKE
        null, // DO_BODY
        null, //BODY
        {"version"}, //JSP_ROOT
        null, //JSP_OUTPUT
        null, /*JSP_TEXT*/
        null, /*ERROR*/
    };

    /**
     * Indexed by node type. A null entry allows request-time values for every attribute; an empty
     * array allows them for none.
     */
    static final String[][] rtexprAttributeNames = {
        null, /*ROOT*/
        null, //TEMPLATE_TEXT
        null, /*DOCUMENT_TEMPLATE*/
        null, /*EXTENSION_TAG*/
        null, //ATTRIBUTE
        null, /*EL_EXPRESSION*/
        null, /*SCRIPTLET*/
        null, /*EXPRESSION*/
        null, /*DECLARATION*/
        {"page", "flush"}, // INCLUDE
        {"page"}, // FORWARD
        {"value"}, // PARAM
        {"beanName"}, // USEBEAN
        {}, // GETPROPERTY
        {"value"}, // SETPROPERTY
        {"width", "height"}, //PLUGIN
        {}, //PARAMS
        {}, //FALLBACK
        null, /*JSP_ELEMENT*/
        {}, // INVOKE
        {}, // DO_BODY
        {}, //BODY
        {}, //JSP_ROOT
        {}, //JSP_OUTPUT
        {}, /*JSP_TEXT*/
        null, /*ERROR*/
    };

    public Node(int type, String tag) {
        this.type = type;
        this.tag = tag;
    }

    /**
     * Get the type of this node.
     *
     * @return One of above types
     */
    public int getType() {
        return type;
    }

    /**
     * Tests if the node is the expected type.
     *
     * @param type One of above values
     * @return true if the node is the expected type
     */
    public boolean isType(int type) {
        return this.type == type;
    }

    /**
     * Gets the tag name of this node.
     *
     * @return The tag name with namespace prefix
     */
    public String getTagName() {
        return tag;
    }

    /**
     * Gets the namespace prefix of this node.
     *
     * @return The namespace prefix
     */
    public String getPrefix() {
        // Returns an empty string when the tag has no prefix.
        int pos = tag.indexOf(':');
        return pos == -1 ? "" : tag.substring(0,pos);
    }

    /**
     * Gets the local name of this node.
     *
     * @return The local name
     */
    public String getLocalName() {
        // With no colon, indexOf gives -1 and the whole tag is returned.
        return tag.substring(tag.indexOf(':') + 1);
    }

    /**
     * Gets the namespace URI of this node.
     *
     * @return The namespace URI
     */
    public String getNamespaceURI() {
        return JSP_NS;
    }

    /**
     * Creates node from tag name.
     *
     * @param tag The tag name with namespace prefix.
     * @return The new node
     */
    public static Node fromTagName(String tag) {
        // Only the local part is matched, so any prefix (for example "x:include") yields the
        // standard action node. Returns null for unknown names, and matching is case-sensitive.
        String name = tag.substring(tag.indexOf(':') + 1);
        if (name.equals("attribute"))
            return new Attribute();
        if (name.equals("scriptlet"))
            return new Scriptlet();
        if (name.equals("expression"))
            return new Expression();
        if (name.equals("declaration"))
            return new Declaration();
        if (name.equals("include"))
            return new Include();
        if (name.equals("forward"))
            return new Forward();
        if (name.equals("param"))
            return new Param();
        if (name.equals("useBean"))
            return new UseBean();
        if (name.equals("getProperty"))
            return new GetProperty();
        if (name.equals("setProperty"))
            return new SetProperty();
        if (name.equals("plugin"))
            return new Plugin();
        if (name.equals("params"))
            return new Params();
        if (name.equals("fallback"))
            return new Fallback();
        if (name.equals("element"))
            return new Element();
        if (name.equals("invoke"))
            return new Invoke();
        if (name.equals("doBody"))
            return new DoBody();
        if (name.equals("body"))
            return new Body();
        if (name.equals("root"))
            return new JspRoot();
        if (name.equals("output"))
            return new JspOutput();
        if (name.equals("text"))
            return new JspText();
        return null;
    }

    /**
     * Gets the source location for this node.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Sets the source location for this node.
     */
    public void setLocation(Location loc) {
        this.location = loc;
    }

    /**
     * Clears the target locations of the corresponding Java lines.
     */
    public void clearTargetLocations() {
        // Throws NullPointerException if no target line was ever recorded, since the list is
        // created lazily by setTargetStartLine.
        targetLocations.clear();
        targetLocations = null;
    }

    /**
     * Gets the target locations of the corresponding Java lines.
     */
    public List<TargetLocation> getTargetLocations() {
        if (targetLocations == null)
            return Utils.emptyList();
        return targetLocations;
    }

    /**
     * Sets the start line of the target Java line to which this JSP
     * line is mapped.
     */
    public void setTargetStartLine(String innerClass, int line) {
        if (targetLocations == null) {
            targetLocations = Utils.newList();
        }
        // Each call appends a new mapping, so a node can map to several disjoint ranges of
        // generated Java lines, each tagged with its inner class.
        TargetLocation targetLocation = new TargetLocation(location, line);
        targetLocation.setInnerClass(innerClass);
        targetLocations.add(targetLocation);
    }

    /**
     * Sets the end line of the target Java line to which this JSP line
     * is mapped.
     */
    public void setTargetEndLine(int line) {
        // Requires a prior setTargetStartLine; only the most recently started mapping gets its end
        // line, and end lines may only grow.
        assert (targetLocations != null && targetLocations.size() > 0);
        TargetLocation targetLocation =
                targetLocations.get(targetLocations.size() - 1);
        assert (targetLocation.getTargetEndLine() <= line);
        targetLocation.setTargetEndLine(line);
    }

    /**
     * Suspends the mapped target line
     */
    public void suspendTargetLine(String innerClass, int line) {
        // Only the last mapping is closed, and only when it belongs to the same inner class; a
        // null innerClass matches only a null class name.
        if (targetLocations == null || targetLocations.isEmpty())
            return;
        TargetLocation target =
                targetLocations.get(targetLocations.size() - 1);
        String className = target.getInnerClass();
        // If the class name of the last target is same as className,
        // then we are in the same (inner)class
        if ((innerClass == null && className != null) ||
                (innerClass != null && !innerClass.equals(className)))
            return;

        // The end line may only move forward; with assertions disabled a smaller line is stored as
        // is.
        assert (target.getTargetEndLine() <= line);
        target.setTargetEndLine(line);
    }

    /**
     * Resumes the mapped target line
     */
    public void resumeTargetLine(String innerClass, int line) {
        if (targetLocations == null || targetLocations.isEmpty())
            return;
        TargetLocation target =
                targetLocations.get(targetLocations.size() - 1);
        String className = target.getInnerClass();
        // If the class name of the last target is not same as className,
        // then we are in a different inner class,
        // so inner class resume should be ignored
        if ((innerClass == null && className != null) ||
                (innerClass != null && !innerClass.equals(className)))
            return;

        assert (target.getTargetEndLine() <= line);
        // A new mapping is started only when code resumes on a different line than where it was
        // suspended; resuming on the suspend line keeps extending the last mapping.
        if (target.getTargetEndLine() != line) {
            TargetLocation tl = new TargetLocation(location, line);
            tl.setInnerClass(innerClass);
            targetLocations.add(tl);
        }
    }

    /**
     * Gets the id of the node.
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the id of the node.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the jsp-id for this node.
     */
    public String getJspId() {
        return JSP_ID_PREFIX + id;
    }

    /**
     * Returns the node with the specified id.
     */
    public Node getNodeById(long id) {
        // Depth-first search of this subtree in child order; attribute nodes are not searched
        // because they are not children.
        if (this.id == id)
            return this;
        for (Node kid = firstChild; kid != null; kid = kid.nextSibling) {
            Node n = kid.getNodeById(id);
            if (n != null)
                return n;
        }
        return null;
    }

    /**
     * Returns the node with the specified jsp-id.
     */
    public Node getNodeByJspId(String jspid) {
        long id;
        // The body prefix "body-jspid_" does not start with "jspid_", so this branch is reached
        // for it; both forms map to the same numeric id, e.g. "jspid_42" and "body-jspid_42" both
        // resolve to node 42. A non-numeric suffix makes Long.parseLong throw
        // NumberFormatException.
        if (jspid.startsWith(JSP_ID_PREFIX)) {
            id = Long.parseLong(jspid.substring(JSP_ID_PREFIX.length()));
        } else if (jspid.startsWith(BODY_ID_PREFIX)) {
            id = Long.parseLong(jspid.substring(BODY_ID_PREFIX.length()));
        } else {
            return null;
        }
        return getNodeById(id);
    }

    /**
     * Gets the parent node.
     *
     * @return The parent node
     */
    public Node getParent() {
        return parent;
    }

    /**
     * Sets the parent node.
     *
     * @param parent The parent node
     */
    void setParent(Node parent) {
        this.parent = parent;
    }

    /**
     * Gets the root node of this document.
     *
     * @return The root node (Node.Root)
     */
    public Root getRoot() {
        Node root = this;
        while (root.parent != null)
            root = root.parent;
        // Throws ClassCastException if the topmost ancestor is not a Root, for example in a
        // detached subtree.
        return (Root)root;
    }

    /**
     * Gets the first child node.
     *
     * @return The first child node
     */
    public Node getFirstChild() {
        return firstChild;
    }

    /**
     * Gets the last child node.
     *
     * @return The last child node
     */
    public Node getLastChild() {
        return lastChild;
    }

    /**
     * Gets the previous sibling node.
     *
     * @return The previous sibling node
     */
    public Node getPreviousSibling() {
        return previousSibling;
    }

    /**
     * Gets the next sibling node.
     *
     * @return The next sibling node
     */
    public Node getNextSibling() {
        return nextSibling;
    }

    /**
     * Adds a child node.
     *
     * @param n The child node
     */
    public void addChild(Node n) {
        // The node is not removed from any previous parent here; callers must detach it first or
        // both sibling chains end up corrupted.
        n.parent = this;
        if (firstChild == null) {
            lastChild = firstChild = n;
            n.nextSibling = null;
            n.previousSibling = null;
        } else {
            lastChild.nextSibling = n;
            n.previousSibling = lastChild;
            n.nextSibling = null;
            lastChild = n;
        }
    }

    /**
     * Adopt all children of another node.
     *
     * @param from The node whose children are being adopted
     */
    public void adoptChildren(Node from) {
        // The next sibling is saved before removal because removeChild clears the kid's sibling
        // links.
        for (Node kid = from.getFirstChild(), next; kid != null; kid = next) {
            next = kid.getNextSibling();
            from.removeChild(kid);
            addChild(kid);
        }
    }

    /**
     * Removes a child node.
     *
     * @param n The child node
     */
    public void removeChild(Node n) {
        // The node must be a child of this node; with assertions off a foreign node would have its
        // neighbours relinked while this node's first/last pointers stay unchanged.
        assert (n.parent == this);
        if (n == firstChild)
            firstChild = n.nextSibling;
        if (n == lastChild)
            lastChild = n.previousSibling;
        if (n.nextSibling != null)
            n.nextSibling.previousSibling = n.previousSibling;
        if (n.previousSibling != null)
            n.previousSibling.nextSibling = n.nextSibling;
        n.previousSibling = null;
        n.nextSibling = null;
        n.parent = null;
    }

    /**
     * Removes all children nodes.
     */
    public void removeChildren() {
        // Only this node's pointers are cleared; the former children keep their parent and sibling
        // links.
        lastChild = firstChild = null;
    }

    /**
     * Tests if has no children nodes.
     */
    public boolean isEmpty() {
        return firstChild == null;
    }

    /**
     * Tests if all the descendant nodes are empty.
     */
    public boolean isDeepEmpty() {
        // Only direct children are checked: it is true when every child is template text that is
        // whitespace only, and also when there are no children.
        for (Node kid = firstChild; kid != null; kid = kid.nextSibling) {
            if (!kid.isType(TEMPLATE_TEXT))
                return false;
            if (!kid.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Tests if all the descendant nodes and attributes are scriptless.
     */
    public boolean isScriptless() {
        // Checks each child's attributes and then recurses into it; this node's own attributes are
        // not checked.
        for (Node kid = firstChild; kid != null; kid = kid.nextSibling) {
            if (kid.attributes != null) {
                for (Attribute attr: kid.attributes.values()) {
                    if (!attr.isScriptless())
                        return false;
                }
            }
            if (!kid.isScriptless()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the specified attribute node.
     *
     * @param name The attribute name
     * @return The attribute node, or null if non-exist
     */
    public Attribute getAttributeNode(String name) {
        return attributes == null? null: attributes.get(name);
    }

    /**
     * Sets the specified attribute node. If there were a same named
     * attribute node previously, that value will be replaced.
     *
     * @param name The attribute name
     * @param value The attribute node
     */
    public void setAttributeNode(String name, Attribute value) {
        // A null value removes the attribute. Attributes keep insertion order via LinkedHashMap,
        // and the attribute's parent becomes this node.
        if (value == null) {
            removeAttributeNode(name);
        } else {
            if (attributes == null) {
                attributes = new LinkedHashMap<String, Attribute>();
            }
            value.setParent(this);
            attributes.put(name, value);
        }
    }

    /**
     * Removes a attribute node with the given name.
     *
     * @param name The attribute name
     */
    public void removeAttributeNode(String name) {
        if (attributes != null)
            attributes.remove(name);
    }

    /**
     * Gets a attribute value with the given name. If there doesn't exist
     * an attribute with that name, or if the attribute is as an Action,
     * null will be returned.
     *
     * @param name The attribute name
     * @return The attribute value
     */
    public String getAttribute(String name) {
        Attribute attr = getAttributeNode(name);
        if (attr == null)
            return null;
        // An attribute given as a <jsp:attribute> action body has no plain string value, so null
        // is returned.
        if (attr.isAction())
            return null;
        return attr.getValue();
    }

    /**
     * Gets a attribute value with the given name.
     *
     * @param name The attribute name
     * @param deflt The default value
     * @return The attribute value
     */
    public String getAttribute(String name, String deflt) {
        String value = getAttribute(name);
        return value != null? value: deflt;
    }

    /**
     * Adds an new attribute with the given name/value pair. If there was a
     * previous attribute with the same name, the old may be replaced.
     *
     * @param name The attribute name
     * @param value The attribute value
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            removeAttributeNode(name);
        } else {
            Attribute attr = getAttributeNode(name);
            if (attr == null) {
                attr = new Attribute();
                attr.setName(name);
                attr.setLocation(location);
                setAttributeNode(name, attr);
            } else {
                // Reusing an existing attribute drops any action body so that the new literal
                // value replaces it.
                attr.removeChildren();
            }
            attr.setValue(value);
            attr.setValueType(Attribute.LITERAL);
        }
    }

    /**
     * Gets node's attribute names.
     *
     * @return a set of attribute names
     */
    public Set<String> getAttributeNames() {
        // The returned views are live; changes to the attributes show through them.
        if (attributes == null)
            return Utils.emptySet();
        return attributes.keySet();
    }

    /**
     * Gets node's attribute nodes.
     *
     * @return a collection of attribute node
     */
    public Collection<Attribute> getAttributes() {
        if (attributes == null)
            return Utils.emptySet();
        return attributes.values();
    }

    /**
     * Tests if the attribute with the name is valid and can be specified
     * to the node. Ex. TEMPLATE_TEXT nodes can't contain any attributes.
     */
    public boolean isValidAttributeName(String name) {
        // Indexed by type, so the type must be a valid constant below 26.
        String[] validNames = validAttributeNames[type];
        if (validNames == null)
            return true;
        for (String validName: validNames) {
            if (name.equals(validName))
                return true;
        }
        return false;
    }

    /**
     * Specifies whether the JSP specification allows the value of the
     * attribute with the given name to be a request time value, that is,
     * the result of a Java language expression.
     */
    public boolean supportsRequestTimeAttribute(String name) {
        String[] rtexprNames = rtexprAttributeNames[type];
        if (rtexprNames == null)
            return true;
        for (String rtexprName: rtexprNames) {
            if (name.equals(rtexprName))
                return true;
        }
        return false;
    }

    /**
     * Checks all required attributes.
     *
     * @return names of missing attributes
     */
    public String[] checkRequiredAttributes() {
        String[] requiredNames = requiredAttributeNames[type];
        // Returns null, not an empty array, when nothing is missing.
        if (requiredNames == null || requiredNames.length == 0)
            return null;
        List<String> result = null;
        for (String name: requiredNames) {
            if (getAttributeNode(name) == null) {
                if (result == null)
                    result = Utils.newList();
                result.add(name);
            }
        }
        if (result == null)
            return null;
        return result.toArray(new String[result.size()]);
    }

    /**
     * Adds VariableInfo.
     */
    public void addVariableInfo(VariableInfo varInfo) {
        if (variableInfos == null)
            variableInfos = Utils.newMap();
        // A second variable with the same name replaces the first.
        variableInfos.put(varInfo.getVarName(), varInfo);
    }

    /**
     * Gets VariableInfo.
     */
    public VariableInfo getVariableInfo(String name) {
        return variableInfos == null? null: variableInfos.get(name);
    }

    /**
     * Finds VariableInfo from this node to the rootes.
     */
    public VariableInfo findVariableInfo(String name) {
        // Searches this node first, then each ancestor in turn, so the nearest declaration wins.
        Node node = this;
        do {
            VariableInfo varInfo = node.getVariableInfo(name);
            if (varInfo != null) {
                return varInfo;
            }
            node = node.parent;
        } while (node != null);
        return null;
    }

    /**
     * Removes VariableInfo from this node.
     */
    public void removeVariableInfo(String name) {
        if (variableInfos != null) {
            variableInfos.remove(name);
        }
    }

    /**
     * Accept a Tree Visitor.
     */
    public abstract void accept(Visitor v) throws IOException;

    /**
     * Defines the API's to traverse the Tree of Node's.
     */
    public static abstract class Visitor {
        /**
         * Every visit defaults to visitNode, so a subclass can override only the node kinds it
         * cares about.
         */
        public void visit(Root that) throws IOException {
            visitNode(that);
        }

        public void visit(Text that) throws IOException {
            visitNode(that);
        }

        public void visit(DocumentTemplate that) throws IOException {
            visitNode(that);
        }

        public void visit(Tag that) throws IOException {
            visitNode(that);
        }

        public void visit(Attribute that) throws IOException {
            visitNode(that);
        }

        public void visit(EL that) throws IOException {
            visitNode(that);
        }

        public void visit(Scriptlet that) throws IOException {
            visitNode(that);
        }

        public void visit(Expression that) throws IOException {
            visitNode(that);
        }

        public void visit(Declaration that) throws IOException {
            visitNode(that);
        }

        public void visit(Include that) throws IOException {
            visitNode(that);
        }

        public void visit(Forward that) throws IOException {
            visitNode(that);
        }

        public void visit(Param that) throws IOException {
            visitNode(that);
        }

        public void visit(UseBean that) throws IOException {
            visitNode(that);
        }

        public void visit(GetProperty that) throws IOException {
            visitNode(that);
        }

        public void visit(SetProperty that) throws IOException {
            visitNode(that);
        }

        public void visit(Plugin that) throws IOException {
            visitNode(that);
        }

        public void visit(Params that) throws IOException {
            visitNode(that);
        }

        public void visit(Fallback that) throws IOException {
            visitNode(that);
        }

        public void visit(Element that) throws IOException {
            visitNode(that);
        }

        public void visit(Invoke that) throws IOException {
            visitNode(that);
        }

        public void visit(DoBody that) throws IOException {
            visitNode(that);
        }

        public void visit(Body that) throws IOException {
            visitNode(that);
        }

        public void visit(JspRoot that) throws IOException {
            visitNode(that);
        }

        public void visit(JspOutput that) throws IOException {
            visitNode(that);
        }

        public void visit(JspText that) throws IOException {
            visitNode(that);
        }

        public void visitNode(Node that) throws IOException {
        }
    }

    /**
     * The JSP root node.
     */
    public static class Root extends Node {
        private Map<String, String> namespaces
                = new LinkedHashMap<String, String>();
        private List<Function> functions = Utils.newList();
        private JspOutput jspOutput;

        public Root() {
            super(ROOT, "jsp:root");
        }

        public void addNamespace(String prefix, String uri) {
            namespaces.put(prefix, uri);
        }

        public String getNamespaceURI(String prefix) {
            return namespaces.get(prefix);
        }

        public Map<String, String> getNamespaces() {
            return namespaces;
        }

        /**
         * Only a <jsp:root> that is the first child counts.
         */
        public JspRoot getJspRoot() {
            if (getFirstChild() != null &&
                    getFirstChild().isType(JSP_ROOT)) {
                return (JspRoot)getFirstChild();
            }
            return null;
        }

        public JspOutput getJspOutput() {
            return jspOutput;
        }

        public void setJspOutput(JspOutput jspOutput) {
            this.jspOutput = jspOutput;
        }

        public List<Function> getFunctions() {
            return functions;
        }

        public void addFunctionInfo(Function function) {
            functions.add(function);
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    public static class TagFileRoot extends Root {
        private List<TagFileAttribute> attributes = Utils.newList();
        private List<TagFileVariable> variables = Utils.newList();
        private TagInfo tagInfo;

        public void addTagAttributeInfo(TagFileAttribute att) {
            attributes.add(att);
        }

        public List<TagFileAttribute> getTagAttributeInfos() {
            return attributes;
        }

        public void addTagVariableInfo(TagFileVariable var) {
            variables.add(var);
        }

        public List<TagFileVariable> getTagVariableInfos() {
            return variables;
        }

        public TagInfo getTagInfo() {
            return this.tagInfo;
        }

        public void setTagInfo(TagInfo tagInfo) {
            this.tagInfo = tagInfo;
        }
    }

    public static class TagFileAttribute {
        private TagAttributeInfo attribute;
        private Location location;

        public TagFileAttribute(TagAttributeInfo attribute, Location location) {
            this.attribute = attribute;
            this.location = location;
        }

        public TagAttributeInfo getAttribute() {
            return this.attribute;
        }

        public void setAttribute(TagAttributeInfo attribute) {
            this.attribute = attribute;
        }

        public Location getLocation() {
            return this.location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }

    public static class TagFileVariable {
        private TagVariableInfo variable;
        private Location location;

        public TagFileVariable(TagVariableInfo variable, Location location) {
            this.variable = variable;
            this.location = location;
        }

        public TagVariableInfo getVariable() {
            return this.variable;
        }

        public void setVariable(TagVariableInfo variable) {
            this.variable = variable;
        }

        public Location getLocation() {
            return this.location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }

    /**
     * Text nodes
     */
    public static class Text extends Node {
        private CharBuffer textBuf;
        private int textBegin;
        private int textLength;

        public Text(CharBuffer textBuf, int textBegin, int textLength) {
            super(TEMPLATE_TEXT, "jsp:text");
            this.textBuf = textBuf;
            this.textBegin = textBegin;
            this.textLength = textLength;
        }

        public CharBuffer getTextBuffer() {
            return textBuf;
        }

        public int getTextBegin() {
            return textBegin;
        }

        public void setTextBegin(int begin) {
            textBegin = begin;
        }

        public int getTextLength() {
            return textLength;
        }

        public void setTextLength(int length) {
            textLength = length;
        }

        public String getText() {
            return textBuf.getString(textBegin, textLength);
        }

        /**
         * Whitespace-only text counts as empty, and so does zero length.
         */
        public boolean isEmpty() {
            if (textLength != 0) {
                // Check if text is all white spaces
                char[] text = textBuf.getValue();
                for (int i = 0; i < textLength; i++) {
                    if (!Character.isWhitespace(text[i + textBegin])) {
                        return false;
                    }
                }
            }
            return true;
        }

        public void ltrim() {
            if (textLength != 0) {
                char[] text = textBuf.getValue();
                int textEnd = textBegin + textLength;
                // Both trims move only the bounds inside the shared buffer; the characters
                // themselves are never changed. For example "  ab " becomes begin+2, length 2
                // after both trims.
                while (textBegin < textEnd &&
                        Character.isWhitespace(text[textBegin])) {
                    textBegin++;
                    textLength--;
                }
            }
        }

        public void rtrim() {
            if (textLength != 0) {
                char[] text = textBuf.getValue();
                int textEnd = textBegin + textLength - 1;
                while (textEnd >= textBegin &&
                        Character.isWhitespace(text[textEnd])) {
                    textEnd--;
                    textLength--;
                }
            }
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    public static class DocumentTemplate extends Node {
        private Map<String, String> namespaces;

        public DocumentTemplate(String tag) {
            super(DOCUMENT_TEMPLATE, tag);
        }

        /**
         * Template elements report an empty namespace instead of the JSP namespace.
         */
        public String getNamespaceURI() {
            return ""; //HTML template has no namesapce
        }

        public void addNamespace(String prefix, String uri) {
            if (namespaces == null) {
                namespaces = new LinkedHashMap<String, String>();
            }
            namespaces.put(prefix, uri);
        }

        public Map<String, String> getNamespaces() {
            if (namespaces == null)
                return Utils.emptyMap();
            return namespaces;
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    public static class Tag extends Node {
        private String uri;
        private TagInfo tagInfo;
        private boolean isTagFile;
        private Class tagClass;
        private String varName;
        private VariableInfo[] variables;

        public Tag(String tag, String uri, TagInfo tagInfo, boolean isTagFile) {
            super(EXTENSION_TAG, tag);
            this.uri = uri;
            this.tagInfo = tagInfo;
            this.isTagFile = isTagFile;
        }

        public String getNamespaceURI() {
            return uri;
        }

        public TagInfo getTagInfo() {
            return tagInfo;
        }

        public boolean isTagFile() {
            return isTagFile;
        }

        public Class getTagClass() {
            return tagClass;
        }

        public void setTagClass(Class clz) {
            this.tagClass = clz;
        }

        public String getVariableName() {
            return varName;
        }

        public void setVariableName(String var) {
            this.varName = var;
        }

        public VariableInfo[] getVariableInfos() {
            return variables;
        }

        public void setVariableInfos(VariableInfo[] variables) {
            this.variables = variables;
        }

        /**
         * Fragment and deferred flags are copied from the tag's declared attribute before storing,
         * so later code can read them from the attribute node.
         */
        public void setAttributeNode(String name, Attribute value) {
            TagAttributeInfo info = getTagAttributeInfo(name);
            if (info != null) {
                value.setFragment(info.isFragment());
                value.setDeferredValue(info.isDeferredValue());
                value.setDeferredMethod(info.isDeferredMethod());
            }
            super.setAttributeNode(name, value);
        }

        public TagAttributeInfo getTagAttributeInfo(String name) {
            if (tagInfo.getAttributes() != null) {
                for (TagAttributeInfo att : tagInfo.getAttributes()) {
                    // Attribute names are matched case-insensitively.
                    if (att.getName().equalsIgnoreCase(name)) {
                        return att;
                    }
                }
            }
            return null;
        }

        public boolean isValidAttributeName(String name) {
            // A tag with dynamic attributes accepts any name; otherwise only declared names are
            // accepted.
            if (tagInfo.hasDynamicAttributes())
                return true;
            return getTagAttributeInfo(name) != null;
        }

        public boolean supportsRequestTimeAttribute(String name) {
            TagAttributeInfo info = getTagAttributeInfo(name);
            // Undeclared attributes, such as dynamic ones, are allowed request-time values.
            return info == null || info.canBeRequestTime();
        }

        public String[] checkRequiredAttributes() {
            List<String> result = null;
            // Assumes getAttributes() is not null here, unlike getTagAttributeInfo which checks
            // for null. The lookup by declared name is case-sensitive, so a case-differing
            // attribute counts as missing.
            for (TagAttributeInfo att : tagInfo.getAttributes()) {
                if (att.isRequired() && getAttributeNode(att.getName()) == null) {
                    if (result == null)
                        result = Utils.newList();
                    result.add(att.getName());
                }
            }
            if (result == null)
                return null;
            return result.toArray(new String[result.size()]);
        }

        @Override
        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * Attribute nodes: <jsp:attribute>
     */
    public static class Attribute extends Node {
        public static final int ACTION = 0;
        public static final int LITERAL = 1;
        public static final int SCRIPTLET = 2;
        public static final int EVAL_EL = 3;
        public static final int DEFERRED_EL = 4;

        private String name;
        private String urn;
        private boolean trim;
        private String value = "";
        /**
         * -1 means not yet set; the isXxx tests assert it has been set before use.
         */
        private int valueType = -1;
        private boolean fragment;
        private boolean deferredValue;
        private boolean deferredMethod;
        private String action;
        private Attribute omit;

        public Attribute() {
            super(ATTRIBUTE, "jsp:attribute");
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrn() {
            return urn;
        }

        public void setUrn(String urn) {
            this.urn = urn;
        }

        public boolean getTrim() {
            return trim;
        }

        public void setTrim(boolean trim) {
            this.trim = trim;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getValueType() {
            return valueType;
        }

        public void setValueType(int valueType) {
            this.valueType = valueType;
        }

        public boolean isFragment() {
            return fragment;
        }

        public void setFragment(boolean fragment) {
            this.fragment = fragment;
        }

        public boolean isDeferredValue() {
            return deferredValue;
        }

        public void setDeferredValue(boolean deferred) {
            this.deferredValue = deferred;
        }

        public boolean isDeferredMethod() {
            return deferredMethod;
        }

        public void setDeferredMethod(boolean deferred) {
            this.deferredMethod = deferred;
        }

        public boolean isDeferred() {
            return this.deferredValue || this.deferredMethod;
        }

        public String getValueAction() {
            return action;
        }

        public void setValueAction(String action) {
            this.action = action;
        }

        public Attribute getOmit() {
            return omit;
        }

        public void setOmit(Attribute omit) {
            this.omit = omit;
        }

        public boolean isAction() {
            assert (valueType != -1);
            return valueType == ACTION;
        }

        public boolean isScriptingExpression() {
            assert (valueType != -1);
            return valueType == SCRIPTLET;
        }

        public boolean isELExpression() {
            assert (valueType != -1);
            return valueType == EVAL_EL;
        }

        public boolean isDeferredELExpression() {
            assert (valueType != -1);
            return valueType == DEFERRED_EL;
        }

        public boolean isDynamicValue() {
            assert (valueType != -1);
            return valueType != LITERAL;
        }

        public boolean isStaticValue() {
            assert (valueType != -1);
            return valueType == LITERAL;
        }

        /**
         * An action body is scriptless only when its own children are; scriptlet values never are,
         * while EL and literal values always are.
         */
        public boolean isScriptless() {
            if (isAction()) {
                return super.isScriptless();
            } else if (isScriptingExpression()) {
                return false;
            }
            return true; // EL or Literal value
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:scriptlet>, <jsp:expression>, <jsp:declaration>
     */
    public static abstract class Script extends Node {
        private String script;

        Script(int type, String tag) {
            super(type, tag);
        }

        public String getScript() {
            return script;
        }

        public void setScript(String script) {
            this.script = script;
        }
    }

    public static class EL extends Script {
        public EL() {
            // EL nodes use the "jsp:text" tag name even though their type is EL_EXPRESSION.
            super(EL_EXPRESSION, "jsp:text");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:scriptlet>
     */
    public static class Scriptlet extends Script {
        public Scriptlet() {
            super(SCRIPTLET, "jsp:scriptlet");
        }

        public boolean isScriptless() {
            return false;
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:expression>
     */
    public static class Expression extends Script {
        public Expression() {
            super(EXPRESSION, "jsp:expression");
        }

        public boolean isScriptless() {
            return false;
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:declaration>
     */
    public static class Declaration extends Script {
        public Declaration() {
            super(DECLARATION, "jsp:declaration");
        }

        public boolean isScriptless() {
            return false;
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:include>. Attributes: flush, page
     */
    public static class Include extends Node {
        public Include() {
            super(JSP_INCLUDE, "jsp:include");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:forward>. Attributes: page
     */
    public static class Forward extends Node {
        public Forward() {
            super(JSP_FORWARD, "jsp:forward");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:param>. Attributes: name, value
     */
    public static class Param extends Node {
        public Param() {
            super(JSP_PARAM, "jsp:param");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:useBean>. Attributes: scope, class, id, type, beanName.
     */
    public static class UseBean extends Node {
        public UseBean() {
            super(JSP_USEBEAN, "jsp:useBean");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:getProperty>. Attributes: name, property
     */
    public static class GetProperty extends Node {
        public GetProperty() {
            super(JSP_GETPROPERTY, "jsp:getProperty");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:setProperty>. Attributes: name, property, param, value
     */
    public static class SetProperty extends Node {
        public SetProperty() {
            super(JSP_SETPROPERTY, "jsp:setProperty");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:plugin>
     */
    public static class Plugin extends Node {
        public Plugin() {
            super(JSP_PLUGIN, "jsp:plugin");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:params>
     */
    public static class Params extends Node {
        public Params() {
            super(JSP_PARAMS, "jsp:params");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:fallback>
     */
    public static class Fallback extends Node {
        public Fallback() {
            super(JSP_FALLBACK, "jsp:fallback");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:element>. name attribute is not optional actually, but is treated
     * optional as default, and be checked dynamically
     */
    public static class Element extends Node {
        /**
         * Holds the name attribute separately, since all attribute checks are relaxed for
         * <jsp:element> and the name is checked elsewhere.
         */
        private Attribute name;

        public Element() {
            super(JSP_ELEMENT, "jsp:element");
        }

        public Attribute getNameAttribute() {
            return name;
        }

        public void setNameAttribute(Attribute name) {
            this.name = name;
        }

        public boolean isValidAttributeName(String name) {
            return true;
        }

        public boolean supportsRequestTimeAttribute(String name) {
            return true;
        }

        public String[] checkRequiredAttributes() {
            return null;
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:invoke>
     */
    public static class Invoke extends Node {
        public Invoke() {
            super(JSP_INVOKE, "jsp:invoke");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:doBody>
     */
    public static class DoBody extends Node {
        public DoBody() {
            super(JSP_DOBODY, "jsp:doBody");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:body>
     */
    public static class Body extends Node {
        public Body() {
            super(JSP_BODY, "jsp:body");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:root>
     */
    public static class JspRoot extends Node {
        public JspRoot() {
            super(JSP_ROOT, "jsp:root");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:output>
     */
    public static class JspOutput extends Node {
        public boolean omitXmlDecl;

        public JspOutput() {
            super(JSP_OUTPUT, "jsp:output");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * <jsp:text>
     */
    public static class JspText extends Node {
        public JspText() {
            super(JSP_TEXT, "jsp:text");
        }

        public void accept(Visitor v) throws IOException {
            v.visit(this);
        }
    }

    /**
     * An element that should not be recognized.
     */
    public static class Error extends Node {
        public Error(String tag) {
            super(ERROR, tag);
        }

        /**
         * Unrecognized elements are skipped by every visitor.
         */
        public void accept(Visitor v) throws IOException {
            //Do nothing.
        }
    }
}
