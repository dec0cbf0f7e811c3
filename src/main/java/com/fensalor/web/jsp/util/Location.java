package com.fensalor.web.jsp.util;

import org.xml.sax.Locator;

/**
 * A place in a JSP source: the file and the 1-based line. toString gives "file:line", the prefix
 * of logged messages.
 */
public class Location {
    private final String file;
    private final int line;

    public Location(String file, int line) {
        this.file = file;
        this.line = line;
    }

    public Location(Locator locator) {
        // SAX gives -1 for the line when the parser cannot tell it.
        this(locator.getSystemId(), locator.getLineNumber());
    }

    public String getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    @Override
    public String toString() {
        // A null file still yields a prefix, e.g. ":12".
        return (file == null ? "" : file) + ":" + line;
    }
}
