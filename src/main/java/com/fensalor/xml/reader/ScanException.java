package com.fensalor.xml.reader;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Thrown when an XML document does not have the form its reader expects. It is a
 * SAXParseException, so callers may catch it as one and read the line and column.
 */
public class ScanException extends SAXParseException {
    /**
     * Fixed so serialized instances stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 4721805368190530417L;

    public ScanException(String message) {
        // Without a locator the line and column are reported as -1.
        super(message, (Locator) null);
    }

    public ScanException(String message, Locator locator) {
        super(message, locator);
    }

    public ScanException(String message, String publicId, String systemId,
                         int lineNumber, int columnNumber) {
        super(message, publicId, systemId, lineNumber, columnNumber);
    }
}
