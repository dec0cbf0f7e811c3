/*
 * Turns the push-style StreamParser into a pull cursor over one document. The constructor leaves
 * the cursor on the first start tag. The private next() method moves it on: it skips comments and
 * processing instructions, and merges neighbouring character and CDATA runs into strBuf, keeping
 * one parser event in lookahead. The at* and peek* methods inspect state after passing over
 * whitespace-only text, while the take* methods check the current event and then call next().
 * Attributes are captured by next() as it leaves a start tag, so they are readable only right
 * after takeStart.
 */
package com.fensalor.xml.reader;

import com.fensalor.xml.parser.EntityReader;
import com.fensalor.xml.parser.StreamParser;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Not thread safe!!!
 *
 * Parser states used here: 1 start tag, 2 end tag, 3 processing instruction and
 * 5 comment (both skipped), 4 character data, 8 end of document, 12 CDATA.
 */
public class XmlReaderImpl extends XmlReader {
    public XmlReaderImpl(InputSource is, EntityResolver resolver)
        throws ScanException, IOException
    {
	// Every event before the first START is discarded, including the prolog, comments and
	// whitespace, so state begins on the root start tag.
	try {
	    parser = new StreamParser();
	    parser.setEntityResolver(resolver);
	    parser.open(is);
	    // Advance to the first start tag
	    while ((state = parser.next()) != StreamParser.START)
		continue;
	} catch (SAXParseException e) {
	    // SAXParseException is caught before its superclass SAXException so that its public id,
	    // system id, line and column reach the ScanException.
	    throw new ScanException(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
	} catch (SAXException e) {
            throw new ScanException(e.getMessage());
	}
    }

    public void close()
        throws IOException
    {
	parser.close();
    }

    public Doctype getDoctype() {
        return parser.getDoctype();
    }

    private void next()
	throws ScanException, IOException
    {
	try {
	    // Attributes are copied only when leaving a START state, so after takeStart they describe
	    // the tag just consumed. The same AttributesImpl is cleared and refilled each time, so an
	    // object returned by takeAttributes changes when the next start tag is taken.
	    if (state == StreamParser.START) {
	 	org.xml.sax.Attributes atts = parser.getAttributes();
		int length = atts.getLength();
		attributes.clear();
		for (int i = 0; i < length; i++)
		    attributes.addAttribute(atts.getQName(i), atts.getValue(i));
		atStart = true;
	    } else
		atStart = false;
    
	    // Use the buffered lookahead state first
	    if (lookahead != StreamParser.UNKNOWN) {
		// A lookahead left by the text-merging loop below is used instead of asking the parser
		// again; otherwise that event would be lost.
		state = lookahead;
		lookahead = StreamParser.UNKNOWN;
	    } else {
		do {
		    state = parser.next();
		} while (state == StreamParser.COMMENT || state == StreamParser.PI);
		// Copy the value
		if (state == StreamParser.CHARS || state == StreamParser.CDATA) {
		    // Here we accept 4(CHARS) and 12 (CDATA)
		    state = StreamParser.CHARS;
		    // Text runs are joined across interleaved comments and PIs, so
		    // "a<!--x-->b<![CDATA[c]]>" becomes one CHARS event holding "abc". The first event of
		    // any other kind stops the loop and stays in lookahead.
		    strBuf.setLength(0);
		    strBuf.append(parser.getValue());
		    do {
			lookahead = parser.next();
			if (lookahead == StreamParser.CHARS || lookahead == StreamParser.CDATA)
			    strBuf.append(parser.getValue());
		    } while (lookahead == StreamParser.CHARS || lookahead == StreamParser.CDATA || lookahead == StreamParser.COMMENT || lookahead == StreamParser.PI);
		}
	    }
	    // Reaching the end of the document closes the parser at once.
	    if (state == StreamParser.END_DOC)
		close();
	} catch (SAXParseException e) {
	    throw new ScanException(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
	} catch (SAXException e) {
            throw new ScanException(e.getMessage());
	}
    }

    /**
     * Only space, LF, CR and tab count as whitespace. Any character above 0x20 is rejected early.
     */
    private static boolean isWhitespace(char c) {
	if (c > 0x20)
	    return false;
	return c == 0x20 || c == 0xA || c == 0xD || c == 0x9;
    }

    // Skip all whitespace characters
    private void skipWhitespace()
	throws ScanException, IOException
    {
        // The buffer is scanned backwards. An empty or all-whitespace text event is skipped and
        // the loop repeats on the next event, while text with any other character stays current.
        while (state == StreamParser.CHARS) {
	    StringBuffer value = strBuf;
	    int i;
	    for (i = value.length(); --i >= 0; ) {
		if (!isWhitespace(value.charAt(i)))
		    break;
	    }
	    if (i < 0)
		next();
	    else
		break;
	}
    }

    public boolean atStart()
	throws ScanException, IOException
    {
        skipWhitespace();
	return state == StreamParser.START;
    }

    public boolean atStart(String name)
	throws ScanException, IOException
    {
        skipWhitespace();
	return state == StreamParser.START && name.equals(parser.getQName());
    }

    public String peekStart()
	throws ScanException, IOException
    {
        skipWhitespace();
	if (state != StreamParser.START)
	    throw new ScanException("Start tag expected", getLocator());
	return parser.getQName();
    }

    public String takeStart()
	throws ScanException, IOException
    {
        skipWhitespace();
	if (state != StreamParser.START)
	    throw new ScanException("Start tag expected", getLocator());
	String name = parser.getQName();
	// This call to next() is where the tag's attributes are copied into the attributes field.
	next();
	return name;
    }

    public void takeStart(String name)
	throws ScanException, IOException
    {
        skipWhitespace();
	if (state != StreamParser.START)
	    throw new ScanException("Start tag '" + name + "' expected", getLocator());
	String qName = parser.getQName();
	if (!name.equals(qName)) 
	    throw new ScanException("Start tag '" + name + "' expected, but now meet tag '" + qName + "'", getLocator());
	next();
    }


    /**
     * The atStart flag is true only while the last move of the cursor left a start tag, that is,
     * between takeStart and the next take.
     */
    public boolean atAttributes() {
	return atStart && (attributes.getLength() > 0);
    }

    public Attributes takeAttributes() {
	if (!atStart)
	    throw new IllegalStateException("The reader is not positioned at attributes");
	return attributes;
    }

    public String takeAttribute(String name) 
	throws ScanException {
	if (!atStart)
	    throw new IllegalStateException("The reader is not positioned at attributes");
	String value = attributes.getValue(name);
	if (value == null)
	    throw new ScanException("The '" + name + "' attribute is required", getLocator());
	return value;
    }

    public String peekAttribute(String name) {
	if (!atStart)
	    throw new IllegalStateException("The reader is not positioned at attributes");
	return attributes.getValue(name);
    }

    public boolean atEnd()
	throws ScanException, IOException
    {
        skipWhitespace();
	return state == StreamParser.END;
    }

    public boolean atEnd(String name)
	throws ScanException, IOException
    {
        skipWhitespace();
	return state == StreamParser.END && name.equals(parser.getQName());
    }

    public String takeEnd()
	throws ScanException, IOException
    {
        skipWhitespace();
	switch (state) {
	    case StreamParser.END:
		String name = parser.getQName();
		next();
		return name;
	    case StreamParser.START:
		throw new ScanException("Start tag '" + parser.getQName() + "' is not allowed here, it must be a end of a tag", getLocator());
	    case StreamParser.CHARS:
		throw new ScanException("Character data is not allowed here, it must be a end of a tag", getLocator());
	    default:
		throw new ScanException("End tag expected", getLocator());
	}
    }

    public void takeEnd(String name)
	throws ScanException, IOException
    {
        skipWhitespace();
	switch (state) {
	    case StreamParser.END:
		String qName = parser.getQName();
		if (!name.equals(qName)) 
		    throw new ScanException("End tag '" + name + "' expected, but meet '" + qName + "' here", getLocator());
		next();
		break;
	    case StreamParser.START:
		throw new ScanException("Start tag '" + parser.getQName() + "' is not allowed here, it must be the end of '" + name + "' tag", getLocator());
	    case StreamParser.CHARS:
		throw new ScanException("Character data is not allowed here, it must be the end of '" + name + "' tag", getLocator());
	    default:
		throw new ScanException("End tag '" + name + "' expected", getLocator());
	}
    }

    /**
     * Only START and END events change the depth, and text is passed over. For <a><b/></a> the
     * level goes 1, 2, 1, 0, leaving the cursor just past </a>.
     */
    public void skipBranch()
	throws ScanException, IOException
    {
	if (!atStart())
	    throw new IllegalStateException("The reader is not positioned at start tag");
	int level = 0;
	do {
	    if (state == StreamParser.START)
		level++;
	    else if (state == StreamParser.END)
		level--;
	    next();
	} while (level > 0);
    }

    /**
     * Unlike the tag checks, this does not skip whitespace and does not move the cursor. Only
     * WS_COLLAPSE makes whitespace-only text count as empty. In other modes any non-empty buffer
     * returns true.
     */
    public boolean atChars(int whitespace) {
	if (state != StreamParser.CHARS)
	    return false;
	String value = strBuf.toString();
	if (whitespace == WS_COLLAPSE)
	    value = EntityReader.collapse(value);
	
	return value.length() != 0;
    }

    public String takeChars(int whitespace)
	throws ScanException, IOException
    {
	if (state != StreamParser.CHARS)
	    throw new ScanException("Character data expected", getLocator());
	String value = strBuf.toString();
	// WS_PRESERVE, or any other mode value, returns the merged text unchanged.
	if (whitespace == WS_COLLAPSE)
	    value = EntityReader.collapse(value);
	else if (whitespace == WS_NORMALIZE)
	    value = EntityReader.normalize(value);
	next();
	return value;
    }

    public boolean atEndOfDocument()
	throws ScanException
    {
	return state == StreamParser.END_DOC;
    }

    /**
     * This only checks the state. The cursor is already at the end, and the parser was closed by
     * next().
     */
    public void takeEndOfDocument()
	throws ScanException, IOException
    {
	if (!atEndOfDocument())
	    throw new ScanException("End of document expected", getLocator());
    }

    public Locator getLocator() 
    {
	// LocatorImpl copies the current position, so the returned locator still points here after the
	// parser moves on.
	return new LocatorImpl(parser.getDocumentLocator());
    }

    private StreamParser parser;
    private int state;
    /**
     * UNKNOWN means no event is buffered.
     */
    private int lookahead = StreamParser.UNKNOWN;
    /**
     * Holds the merged text of the current CHARS event, and is overwritten when the next text
     * event is read.
     */
    private StringBuffer strBuf = new StringBuffer();
    private AttributesImpl attributes = new AttributesImpl();
    private boolean atStart = false;
}
