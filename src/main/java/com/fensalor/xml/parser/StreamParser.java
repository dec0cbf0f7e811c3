/*
 * Turns the callback-driven Parser into a pull parser: it registers itself as content, lexical and
 * DTD handler, and each next call asks the parser for one more content event via nextContent. The
 * callbacks run during that call and leave the event's details in fields (names, attributes,
 * namespaces, text and comment buffers, processing instruction, doctype), which the getters expose
 * until the next event overwrites them. In coalescing mode next reads ahead to merge adjacent
 * character events, holding back the first different event as a lookahead.
 */
package com.fensalor.xml.parser;

import com.fensalor.xml.reader.Doctype;

import java.io.IOException;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;

public class StreamParser
    implements ContentHandler, LexicalHandler, DTDHandler {

    /**
     * Event codes matched against the values next receives from the parser.
     */
    public static final int START_DOC = 7;
    public static final int END_DOC = 8;
    public static final int START = 1;
    public static final int END = 2;
    public static final int CHARS = 4;
    public static final int CDATA = 12;
    public static final int PI = 3;
    public static final int DTD = 11;
    public static final int COMMENT = 5;
    public static final int UNKNOWN = -1;

    private Parser parser;

    /**
     * When set, runs of character events come back as one CHARS event.
     */
    private boolean coalescing;

    private int state;
    /**
     * Event already read from the parser while coalescing but not yet returned; UNKNOWN means none
     * is pending.
     */
    private int lookahead = UNKNOWN;

    private Locator locator;

    private Doctype doctype;

    private String qName;
    private String uri;
    private String localName;
    private Attributes attributes;
    private Namespaces namespaces;

    private SBuf textBuf = new SBuf();
    private SBuf commentBuf = new SBuf();
    /**
     * CDATA content read past while merging text, returned with the lookahead event.
     */
    private char[] pendingCdata;

    private String piTarget;
    private String piData;

    public StreamParser() {
	parser = new Parser();
	parser.setContentHandler(this);
	parser.setLexicalHandler(this);
	parser.setDTDHandler(this);
    }

    /**
     * Parser setting failures surface as IllegalStateException, so callers need not handle the
     * checked SAX exception.
     */
    public void setNamespaceAware(boolean awareness) {
	try {
	    parser.setNamespaceAware(awareness);
	} catch(SAXNotSupportedException e) {
	    throw new IllegalStateException(e.getMessage());
	}
    }

    public boolean isNamespaceAware() {
	return parser.getNamespaceAware();
    }

    public void setNamespacePrefixes(boolean prefixes) {
	try {
	    parser.setNamespacePrefixes(prefixes);
	} catch(SAXNotSupportedException e) {
	    throw new IllegalStateException(e.getMessage());
	}
    }

    public boolean isNamespacePrefixes() {
	return parser.getNamespacePrefixes();
    }

    public void setValidating(boolean validating) {
	try {
	    parser.setValidation(validating);
	} catch(SAXNotSupportedException e) {
	    throw new IllegalStateException(e.getMessage());
	}
    }

    public boolean isValidating() {
	return parser.getValidation();
    }

    public void setCoalescing(boolean coalescing) {
	this.coalescing = coalescing;
    }

    public boolean isCoalescing() {
	return coalescing;
    }

    public void setEntityResolver(EntityResolver resolver) {
	parser.setEntityResolver(resolver);
    }

    public EntityResolver getEntityResolver() {
	return parser.getEntityResolver();
    }

    public void setErrorHandler(ErrorHandler handler) {
	parser.setErrorHandler(handler);
    }

    public ErrorHandler getErrorHandler() {
	return parser.getErrorHandler();
    }

    public void open(InputSource is) throws SAXException, IOException {
	parser.open(is);
    }

    public void close() throws IOException {
	parser.close();
    }

    public int next() throws SAXException, IOException {
	// A held-back event is returned without reading further; its callbacks already ran, so only
	// CDATA text split off earlier must be put back into textBuf.
	if (lookahead != UNKNOWN) {
	    state = lookahead;
	    lookahead = UNKNOWN;
	    if (pendingCdata != null) {
		textBuf.clear();
		textBuf.append(pendingCdata, 0, pendingCdata.length);
		pendingCdata = null;
	    }
	    return state;
	}

	// Cleared before reading because the callbacks append to the buffers rather than replace them.
	textBuf.clear();
	commentBuf.clear();

	state = parser.nextContent();
	if (coalescing) {
	    // Merge consecutive character events into one.
	    if (state == CHARS) {
		int len;
		// len records the text length before each read, so after the loop it marks where the
		// lookahead event's text begins.
		do {
		    len = textBuf.length();
		    lookahead = parser.nextContent();
		} while (lookahead == CHARS);
		// CDATA text also lands in textBuf, so it is split off: with text ab, text cd and CDATA
		// ef, textBuf holds abcdef and len is 4; this CHARS event keeps abcd and ef waits for the
		// CDATA event.
		if (lookahead == CDATA) {
		    char[] all = new char[textBuf.length()];
		    textBuf.getChars(0, all.length, all, 0);
		    pendingCdata = new char[all.length - len];
		    System.arraycopy(all, len, pendingCdata, 0, pendingCdata.length);
		    textBuf.clear();
		    textBuf.append(all, 0, len);
		}
	    }
	}

	return state;
    }

    public int getState() {
	return state;
    }

    public String getVersion() {
	return parser.getVersion();
    }

    public String getEncoding() {
	return parser.getEncoding();
    }

    public boolean isStandalone() {
	return parser.isStandalone();
    }

    public boolean standaloneSet() {
	return parser.standaloneSet();
    }

    public String getQName() {
	return qName;
    }

    public String getURI() {
	return uri;
    }

    public String getLocalName() {
	return localName;
    }

    public Attributes getAttributes() {
	return attributes;
    }

    public Namespaces getNamespaces() {
	return namespaces;
    }

    /**
     * Mappings captured at the last element tag are checked first, then the parser's own lookup.
     */
    public String getNamespaceURI(String prefix) {
	String uri = namespaces.getNamespaceURI(prefix);
	if (uri == null)
	    uri = parser.getNamespaceURI(prefix);
	return uri;
    }

    public String getPrefix(String uri) {
	return parser.getPrefix(uri);
    }

    public Iterator getPrefixes(String uri) {
        return parser.getPrefixes(uri);
    }

    /**
     * CHARS and CDATA share textBuf; PI gives its data, and any other state gives null.
     */
    public String getValue() {
	switch (state) {
	case CHARS:
	    return textBuf.toString();
	case CDATA:
	    return textBuf.toString();
	case COMMENT:
	    return commentBuf.toString();
	case PI:
	    return piData;
	}
	return null;
    }

    /**
     * Copies from the current event's buffer, clamping srcEnd to its length: with 5 chars,
     * srcBegin 2 and srcEnd 10 copies 3 and returns 3. States without a text buffer copy nothing
     * and return 0.
     */
    public int getChars(int srcBegin, int srcEnd, char dst[], int dstBegin) {
	SBuf buf;
	switch (state) {
	case CHARS:
	    buf = textBuf;
	    break;
	case CDATA:
	    buf = textBuf;
	    break;
	case COMMENT:
	    buf = commentBuf;
	    break;
	default:
	    return 0;
	}
	int len = buf.length();
	if (srcBegin < 0)
	    throw new StringIndexOutOfBoundsException(srcBegin);
	if (srcEnd < 0)
	    throw new StringIndexOutOfBoundsException(srcEnd);
	if (srcEnd > len)
	    srcEnd = len;
	if (srcBegin > srcEnd)
	    throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");
	buf.getChars(srcBegin, srcEnd, dst, dstBegin);
	return srcEnd - srcBegin;
    }

    public String getPITarget() {
	return piTarget;
    }

    public String getPIData() {
	return piData;
    }

    public Locator getDocumentLocator() {
	return locator;
    }

    public Doctype getDoctype() {
	return doctype;
    }

    public void setDocumentLocator(Locator locator) {
	this.locator = locator;
    }

    public void startDocument() {}

    public void endDocument() {}

    public void startPrefixMapping(String prefix, String uri) {}

    public void endPrefixMapping(String prefix) {}

    /**
     * Stores the tag's names and attributes together with the parser's namespace list at this
     * point for the getters.
     */
    public void startElement(String uri, String localName, String qName, 
			     Attributes attributes) {
	this.uri = uri;
	this.localName = localName;
	this.qName = qName;
	this.attributes = attributes;
	this.namespaces = parser.getNamespaces();
    }

    public void endElement(String uri, String localName, String qName) {
	this.uri = uri;
	this.localName = localName;
	this.qName = qName;
	this.namespaces = parser.getNamespaces();
    }

    /**
     * Appends because one text run may arrive in several calls during a single nextContent.
     */
    public void characters(char[] ch, int start, int length) {
	textBuf.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {}

    public void processingInstruction(String target, String data) {
	piTarget = target;
	piData = data;
    }

    public void skippedEntity(String name) {}

    /**
     * A new Doctype replaces the previous one; later notation and unparsed entity declarations are
     * added to it.
     */
    public void startDTD(String name, String publicId, String systemId) {
	doctype = new Doctype(name, publicId, systemId);
    }

    public void endDTD() {}

    public void startEntity(String name) {}

    public void endEntity(String name) {}

    public void startCDATA() {}

    public void endCDATA() {}

    /**
     * Appends, like characters, so a comment delivered in pieces is kept whole.
     */
    public void comment(char[] ch, int start, int length) {
	commentBuf.append(ch, start, length);
    }

    public void notationDecl(String name, String publicId, String systemId) {
	assert doctype != null;

	Doctype.Notation notation =
	    new Doctype.Notation(name, publicId, systemId);
	doctype.getNotations().add(notation);
    }

    public void unparsedEntityDecl(String name, String publicId,
				   String systemId, String notationName) {
	assert doctype != null;

	Doctype.Entity entity =
	    new Doctype.Entity(name, publicId, systemId, notationName);
	doctype.getEntities().add(entity);
    }
}
