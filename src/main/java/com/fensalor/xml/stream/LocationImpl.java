/*
 * Holds a fixed public id, system id, line and column as given at construction; getCharacterOffset
 * always answers -1.
 */
package com.fensalor.xml.stream;

import javax.xml.stream.Location;

/**
 * A fixed position in a document; the character offset is not known (-1).
 */
public class LocationImpl implements Location {
    private String publicId;
    private String systemId;
    private int lineNumber;
    private int columnNumber;

    public LocationImpl(String publicId, String systemId, int lineNumber, int columnNumber) {
        this.publicId = publicId;
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * In StAX, -1 means the offset is not available; no offset is tracked here.
     */
    public int getCharacterOffset() {
        return -1;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getSystemId() {
        return systemId;
    }
}
