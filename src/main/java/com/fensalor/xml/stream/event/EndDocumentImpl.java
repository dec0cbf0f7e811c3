/*
 * End-of-document event with no fields of its own beyond its event type.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.EndDocument;

public class EndDocumentImpl extends XMLEventImpl 
    implements EndDocument {

    public EndDocumentImpl() {
	super(END_DOCUMENT);
    }
}
