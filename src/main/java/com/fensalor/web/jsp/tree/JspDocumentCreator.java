/*
 * Walks a parsed JSP node tree as a visitor and writes the equivalent XML-syntax JSP document
 * through the XmlWriter. writeXml runs along a sibling chain and dispatches each node to a visit
 * method. Those methods call writeXml again with their first child, so the output follows tree
 * order. The root visit writes jsp:root with its namespace declarations and a page or tag
 * directive, plus attribute and variable directives for tag files, and then the body. Directive
 * ids come from one counter kept on the instance, so they keep increasing across calls on the same
 * creator.
 */
package com.fensalor.web.jsp.tree;

import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class implements a visitor for the Node tree.
 * It writes an XML JSP document for the parsed JSP page.
 *
 */
public class JspDocumentCreator extends Node.Visitor {

    private XmlWriter out;
    /**
     * Counter behind getDirectiveJspId; it starts at 0 and is never reset, so the first directive
     * gets "directive-jspid.0".
     */
    private int nextId;

    public JspDocumentCreator(XmlWriter out) {
        this.out = out;
    }

    public void writeXml(Node node) throws IOException {
        // Writes the node and every sibling after it, not just one node; a null start writes
        // nothing.
        while (node != null) {
            node.accept(this);
            node = node.getNextSibling();
        }
    }

    private String getDirectiveJspId() {
        return "directive-jspid." + nextId++;
    }

    public void visit(Node.Root root) throws IOException {

        Node.JspRoot jsproot = root.getJspRoot();
        // Uses the version declared on the page's jsp:root element, or "2.0" when the page has
        // none.
        String version = jsproot != null ? jsproot.getAttribute("version")
            : "2.0";
        out.writeStartTag("jsp:root");
        out.writeAttribute("xmlns:jsp", "http://java.sun.com/JSP/Page");
        out.writeAttribute("version", version);
        out.writeAttribute("jsp:id", root.getJspId());

        for (Map.Entry<String,String> e: root.getNamespaces().entrySet()) {
            String prefix = e.getKey();
            String uri = e.getValue();
            // An empty prefix stands for the default namespace, so it is written as a plain xmlns
            // attribute.
            if (prefix.length() == 0) {
                out.writeAttribute("xmlns", uri);
            } else {
                out.writeAttribute("xmlns:" + prefix, uri);
            }
        }

        boolean isTagFile = root instanceof Node.TagFileRoot;
        String directiveTag = isTagFile ? "jsp:directive.tag"
            : "jsp:directive.page";

        // pageEncoding is set to UTF-8 only while the directive is written, so the directive
        // states UTF-8 instead of the page's own value; the old value is put back afterwards so
        // the tree is left as it was.
        String oldEncoding = root.getAttribute("pageEncoding");
        root.setAttribute("pageEncoding", "UTF-8");
        out.writeStartTag(directiveTag);
        out.writeAttribute("jsp:id", getDirectiveJspId());
        // Only static attributes of the root go into the directive; action attributes are not
        // written here.
        writeStaticAttributes(root);
        out.writeEndTag(directiveTag);
        root.setAttribute("pageEncoding", oldEncoding);

        if (isTagFile) {
            Node.TagFileRoot tfn = (Node.TagFileRoot) root;
            for (Node.TagFileAttribute attribute: tfn.getTagAttributeInfos()) {
                TagAttributeInfo att = attribute.getAttribute();
                out.writeStartTag("jsp:directive.attribute");
                out.writeAttribute("jsp:id", getDirectiveJspId());
                out.writeAttribute("name", att.getName());
                out.writeAttribute("required",
                    String.valueOf(att.isRequired()));
                out.writeAttribute("fragment",
                    String.valueOf(att.isFragment()));
                out.writeAttribute("rtexprvalue",
                    String.valueOf(att.canBeRequestTime()));
                out.writeAttribute("type", att.getTypeName());
                out.writeEndTag("jsp:directive.attribute");
            }

            for (Node.TagFileVariable variable: tfn.getTagVariableInfos()) {
                TagVariableInfo variableInfo = variable.getVariable();
                out.writeStartTag("jsp:directive.variable");
                out.writeAttribute("jsp:id", getDirectiveJspId());
                // A variable named from an attribute also gets an alias taken from getNameGiven;
                // otherwise only name-given is written.
                if (variableInfo.getNameFromAttribute() != null) {
                    out.writeAttribute("name-from-attribute",
                        variableInfo.getNameFromAttribute());
                    out.writeAttribute("alias", variableInfo.getNameGiven());
                } else {
                    out.writeAttribute("name-given",
                        variableInfo.getNameGiven());
                }
                out.writeAttribute("variable-class",
                    variableInfo.getClassName());
                out.writeAttribute("declare",
                    String.valueOf(variableInfo.getDeclare()));
                // Any scope other than AT_BEGIN or AT_END is written as NESTED.
                if (variableInfo.getScope() == VariableInfo.AT_BEGIN) {
                    out.writeAttribute("scope", "AT_BEGIN");
                } else if (variableInfo.getScope() == VariableInfo.AT_END) {
                    out.writeAttribute("scope", "AT_END");
                } else {
                    out.writeAttribute("scope", "NESTED");
                }
                out.writeEndTag("jsp:directive.variable");
            }
        }

        // When the page has a jsp:root, its children are written instead of the root's, because
        // the jsp:root start tag has already been written above.
        if (jsproot != null) {
            writeXml(jsproot.getFirstChild());
        } else {
            writeXml(root.getFirstChild());
        }

        out.writeEndTag("jsp:root");
    }

    public void visit(Node.Scriptlet node) throws IOException {
        writeScriptNode(node, "jsp:scriptlet");
    }

    public void visit(Node.Expression node) throws IOException {
        writeScriptNode(node, "jsp:expression");
    }

    public void visit(Node.Declaration node) throws IOException {
        writeScriptNode(node, "jsp:declaration");
    }

    public void visit(Node.EL node) throws IOException {
        // EL expressions are written as jsp:text, with their expression as the text content.
        writeScriptNode(node, "jsp:text");
    }

    /**
     * Shared by scriptlets, expressions, declarations and EL: one element holding the node's
     * jsp:id, with the script as its text.
     */
    private void writeScriptNode(Node.Script node, String tag)
        throws IOException {

        out.writeStartTag(tag);
        out.writeAttribute("jsp:id", node.getJspId());
        out.writeText(node.getScript());
        out.writeEndTag(tag);
    }

    public void visit(Node.Text node) throws IOException {
        char text[] = node.getTextBuffer().getValue();
        int begin = node.getTextBegin();
        int length = node.getTextLength();
        // An empty text node produces no jsp:text element at all.
        if (length == 0) return;

        // Only the node's slice of the shared buffer, from begin to begin+length, is checked; any
        // '<', '>' or '&' switches to a CDATA section. For example, "a<b" is written as CDATA and
        // "ab" as plain text.
        boolean needCDATA = false;
        for (int i = begin; i < begin + length; i++) {
            char c = text[i];
            if (c == '<' || c == '>' || c == '&') {
                needCDATA = true;
                break;
            }
        }
        out.writeStartTag("jsp:text");
        out.writeAttribute("jsp:id", node.getJspId());
        if (needCDATA) {
            out.writeCDATA(text, begin, length);
        } else {
            out.writeText(text, begin, length);
        }
        out.writeEndTag("jsp:text");
    }

    public void visit(Node.JspText node) throws IOException {
        writeXml(node.getFirstChild());
    }

    public void visit(Node.Tag node) throws IOException {

        out.writeStartTag(node.getTagName());
        out.writeAttribute("jsp:id", node.getJspId());

        String prefix = node.getPrefix();
        String uri = node.getNamespaceURI();

        // An xmlns declaration is added only for a non-empty namespace other than the JSP
        // namespace, which jsp:root already declares.
        if (uri != null && uri.length() != 0
                && !uri.equals("http://java.sun.com/JSP/Page")) {
            if (prefix != null && prefix.length() != 0) {
                out.writeAttribute("xmlns:" + prefix, uri);
            } else {
                out.writeAttribute("xmlns", uri);
            }
        }

        writeAttributesAndBody(node);
        out.writeEndTag(node.getTagName());
    }

    public void visit(Node.Element node) throws IOException {
        out.writeStartTag("jsp:element");
        out.writeAttribute("jsp:id", node.getJspId());
        out.writeAttribute("name", node.getNameAttribute().getValue());

        // Every attribute of jsp:element, static ones included, becomes a nested jsp:attribute
        // child rather than an XML attribute.
        for (Node.Attribute att: node.getAttributes()) {
            out.writeStartTag("jsp:attribute");
            out.writeAttribute("name", att.getName());
            out.writeAttribute("trim", String.valueOf(att.getTrim()));
            out.writeAttribute("jsp:id", att.getJspId());
            if (att.isAction()) {
                writeXml(att.getFirstChild());
            } else {
                String value = att.getValue();
                // A request-time value loses one character at each end. For example, "<%=x%>"
                // (length 6) becomes substring(1, 5) = "%=x%", the expression form used in XML
                // syntax.
                if (value.startsWith("<%=") && value.endsWith("%>")) {
                    value = value.substring(1, value.length() - 1);
                }
                out.writeText(value);
            }
            out.writeEndTag("jsp:attribute");
        }

        // jsp:body is written only when the element has content; its id is built from the node id,
        // e.g. "body-jspid_7".
        if (! node.isEmpty()) {
            out.writeStartTag("jsp:body");
            out.writeAttribute("jsp:id", "body-jspid_" + node.getId());
            writeXml(node.getFirstChild());
            out.writeEndTag("jsp:body");
        }

        out.writeEndTag("jsp:element");
    }

    public void visit(Node.DocumentTemplate node) throws IOException {
        out.writeStartTag(node.getTagName());
        out.writeAttribute("jsp:id", node.getJspId());
        for (Map.Entry<String,String> e: node.getNamespaces().entrySet()) {
            String prefix = e.getKey();
            String uri = e.getValue();
            if (prefix.length() == 0) {
                out.writeAttribute("xmlns", uri);
            } else {
                out.writeAttribute("xmlns:" + prefix, uri);
            }
        }
        writeAttributesAndBody(node);
        out.writeEndTag(node.getTagName());
    }

    /**
     * Fallback for node types without their own visit method: an element named after the node's
     * tag name, with its id, attributes and children.
     */
    public void visitNode(Node node) throws IOException {
        out.writeStartTag(node.getTagName());
        out.writeAttribute("jsp:id", node.getJspId());
        writeAttributesAndBody(node);
        out.writeEndTag(node.getTagName());
    }

    /**
     * Static attributes go first because XML attributes must come before any child content. If any
     * action attribute was written as a jsp:attribute child, the children are wrapped in jsp:body
     * to keep them apart from those attributes; otherwise they are written directly.
     */
    private void writeAttributesAndBody(Node node) throws IOException {
        writeStaticAttributes(node);
        if (writeActionAttributes(node)) {
            if (! node.isEmpty()) {
                out.writeStartTag("jsp:body");
                out.writeAttribute("jsp:id", "body-jspid_" + node.getId());
                writeXml(node.getFirstChild());
                out.writeEndTag("jsp:body");
            }
        } else {
            writeXml(node.getFirstChild());
        }
    }

    /**
     * Only non-action attributes become XML attributes, with the same trimming of "<%=...%>"
     * values as in jsp:element.
     */
    private void writeStaticAttributes(Node node) throws IOException {
        for (Node.Attribute att : node.getAttributes()) {
            if (! att.isAction()) {
                String name = att.getName();
                String value = att.getValue();
                if (value.startsWith("<%=") && value.endsWith("%>")) {
                    value = value.substring(1, value.length() - 1);
                }
                out.writeAttribute(name, value);
            }
        }
    }

    /**
     * Returns true if at least one action attribute was written; writeAttributesAndBody then wraps
     * the body in jsp:body.
     */
    private boolean writeActionAttributes(Node node) throws IOException {
        boolean result = false;
        for (Node.Attribute att : node.getAttributes()) {
            if (att.isAction()) {
                out.writeStartTag("jsp:attribute");
                out.writeAttribute("name", att.getName());
                out.writeAttribute("trim", String.valueOf(att.getTrim()));
                out.writeAttribute("jsp:id", att.getJspId());
                writeXml(att.getFirstChild());
                out.writeEndTag("jsp:attribute");
                result = true;
            }
        }
        return result;
    }
}
