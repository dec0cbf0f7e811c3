/*
 * Start-document event holding the XML declaration's version, encoding and standalone values plus
 * a system id. Encoding and standalone each have a flag that their setter raises. Callers use
 * these flags to tell an unset value from a stored null or false.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.StartDocument;

public class StartDocumentImpl extends XMLEventImpl 
    implements StartDocument {
    private String systemId;
    private String characterEncodingScheme;
    /**
     * Becomes true on any setCharacterEncodingScheme call, even with null; XMLEventAllocatorImpl
     * always makes that call, so its events report true.
     */
    private boolean encodingSet;
    private boolean standalone;
    /**
     * Stays false unless setStandalone runs; XMLEventAllocatorImpl calls it only when the reader
     * reports that standalone was declared.
     */
    private boolean standaloneSet;
    private String version;

    public StartDocumentImpl() {
	super(START_DOCUMENT);
    }

    public String getSystemId() {
	return systemId;
    }

    public void setSystemId(String systemId) {
	this.systemId = systemId;
    }

    public String getCharacterEncodingScheme() {
	return characterEncodingScheme;
    }

    public void setCharacterEncodingScheme(String encoding) {
	characterEncodingScheme = encoding;
	encodingSet = true;
    }

    public boolean encodingSet() {
	return encodingSet;
    }

    public boolean isStandalone() {
	return standalone;
    }
 
    public void setStandalone(boolean standalone) {
	this.standalone = standalone;
	standaloneSet = true;
    }

    public boolean standaloneSet() {
	return standaloneSet;
    }

    public String getVersion() {
	return version;
    }

    public void setVersion(String version) {
	this.version = version;
    }
}
