/*
 * Edits logging.xml as a DOM tree held from construction to save: the constructor parses the file
 * or starts an empty <logging> root, the edit methods change direct children of that root, and
 * save writes the tree back over the same file. Logger edits also change live logger levels at
 * once, before save runs.
 */
package com.fensalor.tools.open.api.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The domain's config/logging.xml (&lt;logging&gt; handler*, logger*), as read by the server's
 * log manager. save() writes the file and puts it in force: the levels of the loggers changed
 * here are set at once, and the server's log manager (when it is the JVM's) reads the file again.
 */
class LogConfig {
    /**
     * Matched by class name only, so this code needs no compile-time link to that class.
     */
    private static final String SERVER_LOG_MANAGER = "com.fensalor.logging.manager.ServerLogManager";

    private final File file;
    private final Document doc;

    LogConfig(File file) throws Exception {
        this.file = file;
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // the DTD is not needed to edit the file
        db.setEntityResolver((pid, sid) -> new InputSource(new StringReader("")));
        // A missing file is not an error: the tree starts as an empty <logging> root, and save
        // creates the file.
        if (file.isFile()) {
            doc = db.parse(file);
            // Whitespace-only text from the old layout is removed, so the indenting transformer in
            // save lays the output out afresh instead of mixing old and new indentation.
            strip(doc.getDocumentElement());
        } else {
            doc = db.newDocument();
            doc.appendChild(doc.createElement("logging"));
        }
    }

    private static void strip(Node node) {
        for (Node n = node.getFirstChild(); n != null; ) {
            // The next sibling is taken before any removal, since a removed node no longer links
            // to its former siblings.
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0)
                node.removeChild(n);
            else
                strip(n);
            n = next;
        }
    }

    /**
     * Looks only at direct children of the root and returns the first element with that tag and
     * attribute value; an element without the attribute reads as "".
     */
    private Element find(String tag, String attr, String value) {
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)
                    && value.equals(((Element) n).getAttribute(attr)))
                return (Element) n;
        }
        return null;
    }

    boolean hasLogger(String name) {
        return find("logger", "name", name) != null;
    }

    /**
     * Sets the level (and useParentHandlers when not null) of the logger, adding it if missing.
     */
    void setLogger(String name, String level, String useParentHandlers) {
        // Validates before the tree is touched: an unknown level throws IllegalArgumentException
        // and null throws NullPointerException, and either way the document stays unchanged.
        Level.parse(level);
        Element e = find("logger", "name", name);
        if (e == null) {
            e = doc.createElement("logger");
            e.setAttribute("name", name);
            doc.getDocumentElement().appendChild(e);
        }
        e.setAttribute("level", level);
        // Any text other than "true", in any case, is stored as "false".
        if (useParentHandlers != null)
            e.setAttribute("useParentHandlers", String.valueOf(Boolean.parseBoolean(useParentHandlers)));
        Logger.getLogger(name).setLevel(Level.parse(level));
    }

    boolean removeLogger(String name) {
        Element e = find("logger", "name", name);
        if (e == null)
            return false;
        e.getParentNode().removeChild(e);
        // A null level makes the live logger inherit its parent's level again.
        Logger.getLogger(name).setLevel(null);
        return true;
    }

    /**
     * Sets properties of a global handler (a handler outside the loggers), adding it if missing.
     */
    void setHandler(String className, Map<String, ?> props) {
        Element h = find("handler", "class", className);
        if (h == null) {
            h = doc.createElement("handler");
            h.setAttribute("class", className);
            // Placed before the first top-level logger so that handlers stay ahead of loggers;
            // with no logger, insertBefore(null) appends at the end.
            doc.getDocumentElement().insertBefore(h, firstLogger());
        }
        for (Map.Entry<String, ?> p : props.entrySet()) {
            Element prop = null;
            // getElementsByTagName searches all descendants of the handler, and the last property
            // with a matching name wins.
            NodeList list = h.getElementsByTagName("property");
            for (int i = 0; i < list.getLength(); i++) {
                if (((Element) list.item(i)).getAttribute("name").equals(p.getKey()))
                    prop = (Element) list.item(i);
            }
            if (prop == null) {
                prop = doc.createElement("property");
                prop.setAttribute("name", p.getKey());
                // properties come before the filter and formatter
                h.insertBefore(prop, h.getFirstChild());
            }
            prop.setAttribute("value", String.valueOf(p.getValue()));
        }
    }

    private Node firstLogger() {
        // Descendants come in document order, so the first one whose parent is the root is the
        // first top-level logger; nested loggers are skipped.
        NodeList list = doc.getDocumentElement().getElementsByTagName("logger");
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getParentNode() == doc.getDocumentElement())
                return list.item(i);
        }
        return null;
    }

    void save() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        DocumentType dt = doc.getDoctype();
        if (dt != null && dt.getSystemId() != null) {
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
            if (dt.getPublicId() != null)
                t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
        }
        t.transform(new DOMSource(doc), new StreamResult(file));
        LogManager lm = LogManager.getLogManager();
        // Only the server log manager rereads the whole file; under any other manager only the
        // levels set by setLogger and removeLogger take effect.
        if (lm.getClass().getName().equals(SERVER_LOG_MANAGER)) {
            InputStream in = new FileInputStream(file);
            try {
                lm.readConfiguration(in);
            } finally {
                in.close();
            }
        }
    }
}
