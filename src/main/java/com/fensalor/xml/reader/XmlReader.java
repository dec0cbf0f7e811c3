package com.fensalor.xml.reader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

/**
 * Not thread safe!!!
 */
public abstract class XmlReader {
    /**
     * Mode of whitespace handling in <code>takeLeaf</code> method.
     * Surrounding spaces are removed and all sequences of spaces 
     * are compressed to single space. 
     */
    public static final int WS_COLLAPSE = 0;
    
    /**
     * Mode of whitespace handling in <code>takeLeaf</code> method.
     * All whitespace characters (newline, tab, space, ...) are replaced by space.
     */
    public static final int WS_NORMALIZE = 1;

    /**
     * Mode of whitespace handling in <code>takeLeaf</code> method.
     * All whitespace characters are collected as is without any change.
     */
    public static final int WS_PRESERVE = 2;

    /**
     * Open the XmlReader.
     *
     * @param is input source
     * @throws ScanException
     * @throws IOException
     */
    public static XmlReader open(InputSource is) throws ScanException, IOException {
	// The constructor already advances to the first start tag, so a returned reader is positioned
	// on the root element.
	return new XmlReaderImpl(is, null);
    }

    /**
     * Open the xml reader.
     * 
     * @param is input source
     * @param resolver entity resolver
     * @throws ScanException
     * @throws IOException
     */
    public static XmlReader open(InputSource is, EntityResolver resolver) throws ScanException, IOException {
	return new XmlReaderImpl(is, resolver);
    }

    /**
     * Open the xml reader.
     * 
     * @param url url
     * @param resolver entity resolver
     * @throws ScanException
     * @throws IOException
     */
    public static XmlReader open(URL url, EntityResolver resolver) throws ScanException, IOException {
	// The system id is set so that relative entity references and error locations resolve against
	// the URL.
	InputSource is = new InputSource(url.openStream());
	is.setSystemId(url.toString());
	return new XmlReaderImpl(is, resolver);
    }

    /**
     * Open the xml reader.
     * 
     * @param file file
     * @param resolver entity resolver
     * @throws ScanException
     * @throws IOException
     */
    public static XmlReader open(File file, EntityResolver resolver) throws ScanException, IOException {
	// Backslashes are turned into slashes on Windows so that the result is a usable file: URI. For
	// example, C:\a\b.xml becomes file:C:/a/b.xml.
	String uri = "file:" + file.getAbsolutePath();
	if (File.separatorChar == '\\')
	    uri = uri.replace('\\', '/');
	InputSource is = new InputSource(uri);
	return new XmlReaderImpl(is, resolver);
    }

    /**
     * Close the xml reader.
     *
     * @throws IOException
     */
    public abstract void close()
        throws IOException;

    /**
     * Return the xml reader's doctype.
     */
    public abstract Doctype getDoctype();

    /**
     * Check whether the reader points to the start of a tag.
     */
    public abstract boolean atStart()
	throws ScanException, IOException;

    /**
     * Check whether the reader points to the start of a tag with
     * a given name.
     */
    public abstract boolean atStart(String name)
	throws ScanException, IOException;

    /**
     * Return name of current start tag.
     */
    public abstract String peekStart()
	throws ScanException, IOException;

    /**
     * Skip current start tag and return its name. The reader must 
     * be positioned on the start tag.
     */
    public abstract String takeStart()
	throws ScanException, IOException;

    /**
     * Skip current start tag. The reader must be positioned on 
     * the start tag with the given name.
     * 
     * @param name is the expected name of the start tag.
     */
    public abstract void takeStart(String name)
	throws ScanException, IOException;

    /**
     * Return true if attributes of the last <code>takeStart</code>
     * end <code>peekStart</code> are not empty.
     */
    public abstract boolean atAttributes();

    /**
     * Return attributes of the last <code>takeStart</code>
     * end <code>peekStart</code>.
     */
    public abstract Attributes takeAttributes();

    /**
     * Return value of the attribute or raise ScanException if 
     * value is null(No such attribute)
     */
    public abstract String takeAttribute(String name)
	throws ScanException;

    /**
     * Return value of the attribute or null
     */
    public abstract String peekAttribute(String name);

    /**
     * Check whether the reader points to an end tag.
     */
    public abstract boolean atEnd()
	throws ScanException, IOException;

    /**
     * Check whether the reader points to an end tag with a given name.
     */
    public abstract boolean atEnd(String name)
	throws ScanException, IOException;

    /**
     * Skip current end tag and return its name (without any check). 
     * The reader must be positioned on the end tag.
     */
    public abstract String takeEnd()
	throws ScanException, IOException;

    /**
     * Skip current end tag. The reader must be positioned on 
     * the end tag with the given name.
     */
    public abstract void takeEnd(String name)
	throws ScanException, IOException;

    /**
     * Skip current branch (tag, sub-tags and character data).
     */
    public abstract void skipBranch()
	throws ScanException, IOException;

    /**
     * Return true if current character data is non-empty,
     * return true if current character data consists of non-whitespace 
     * characters. Do not move the cursor.
     */
    public abstract boolean atChars(int whitespace)
	throws ScanException, IOException;

    /**
     * Return current character data. Normalize whitespace in it and
     * move the cursor.
     */
    public abstract String takeChars(int whitespace)
	throws ScanException, IOException;

    /**
     * Check whether it points to the end of the document.
     */
    public abstract boolean atEndOfDocument()
	throws ScanException, IOException;

    /**
     * Take the end of the document.
     */
    public abstract void takeEndOfDocument()
	throws ScanException, IOException;

    /**
     * This gives the position used in ScanException messages. The typed take methods capture it
     * before consuming the leaf, so that errors point at the element rather than past it.
     */
    public abstract Locator getLocator();

    // -----------------------------------------------------------------------
    // Convenience methods
    // -----------------------------------------------------------------------

    /**
     * Consume the empty tag.
     */
    public final void takeEmpty(String name)
	throws ScanException, IOException
    {
	// Succeeds only when the element has no start tags or non-blank character data between its
	// tags. Whitespace-only text is skipped by takeEnd.
	takeStart(name);
	takeEnd(name);
    }

    /**
     * Consume and return char data inside a leaf element.
     * Equivalent to:    
     * <pre>
     * takeLeaf(name, WS_COLLAPSE);
     * </pre>
     */
    public final String takeLeaf(String name)
        throws ScanException, IOException {
        return takeLeaf(name, WS_COLLAPSE);
    }
	

    /**
     * Consume and return char data inside a leaf element.
     *
     * @param name start tag name
     * @param wsmode whitespace handling
     * @throws ScanException
     * @throws IOException
     */
    public final String takeLeaf(String name, int wsmode)
	throws ScanException, IOException
    {
	// An element with no text, or with only whitespace under WS_COLLAPSE, yields the empty string
	// rather than null.
	String value = "";
	takeStart(name);
	// atChars is checked first because takeChars throws when the reader is not on character data,
	// for example on <a></a>.
	if (atChars(wsmode))
	    value = takeChars(wsmode);
	takeEnd(name);
	return value;
    }

    /**
     * Only the exact collapsed text "true" or "yes" gives true. Anything else, including "TRUE" or
     * an empty element, gives false without an error.
     */
    public final boolean takeBoolean(String name)
	throws ScanException, IOException
    {
	String value = takeLeaf(name, WS_COLLAPSE);
	return value.equals("true") || value.equals("yes");
    }

    public final short takeShort(String name)
	throws ScanException, IOException
    {
	// The locator is taken before takeLeaf moves the cursor, so a parse error reports the position
	// of the start tag.
	Locator pos = getLocator();
	String value = takeLeaf(name, WS_COLLAPSE);
	try {
	    // An empty element yields "", which fails to parse, so a missing value raises a
	    // ScanException rather than returning zero. The same holds for the other numeric take
	    // methods.
	    return Short.parseShort(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("A short value expected for tag '" + name + "'", pos);
	}
    }

    public final int takeInt(String name)
	throws ScanException, IOException
    {
	Locator pos = getLocator();
	String value = takeLeaf(name, WS_COLLAPSE);
	try {
	    return Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("An integer value expected for tag '" + name + "'", pos);
	}
    }

    public final long takeLong(String name)
	throws ScanException, IOException
    {
	Locator pos = getLocator();
	String value = takeLeaf(name, WS_COLLAPSE);
	try {
	    return Long.parseLong(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("A long value expected for tag '" + name + "'", pos);
	}
    }

    public final float takeFloat(String name)
	throws ScanException, IOException
    {
	Locator pos = getLocator();
	String value = takeLeaf(name, WS_COLLAPSE);
	try {
	    return Float.parseFloat(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("A float value expected for tag '" + name + "'", pos);
	}
    }

    public final double takeDouble(String name)
	throws ScanException, IOException
    {
	Locator pos = getLocator();
	String value = takeLeaf(name, WS_COLLAPSE);
	try {
	    return Double.parseDouble(value);
	} catch (NumberFormatException e) {
	    throw new ScanException("A double value expected for tag '" + name + "'", pos);
	}
    }

    /**
     * If an element with a given name is ahead, it equivalents to 
     * invoke <code>takeLeaf</code> method. otherwise return null.
     */
    public final String peekLeaf(String name)
	throws ScanException, IOException
    {
	return peekLeaf(name, WS_COLLAPSE);
    }

    /**
     * If an element with a given name is ahead, it equivalents to 
     * invoke <code>takeLeaf</code> method. otherwise return null.
     */
    public final String peekLeaf(String name, int wsmode)
	throws ScanException, IOException
    {
	// The element is consumed only when it is next, which makes this suitable for optional
	// children. Otherwise the cursor is left unchanged.
	return atStart(name) ? takeLeaf(name, wsmode) : null; 
    }
}
