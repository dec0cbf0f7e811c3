/*
 * Event for a document type declaration, holding the raw declaration text, an optional processed
 * form and lists of notation and entity declarations. Each value is stored as given and stays null
 * until its setter runs.
 */
package com.fensalor.xml.stream.event;

import java.util.List;

import javax.xml.stream.events.DTD;
import javax.xml.stream.events.XMLEvent;

public class DTDImpl extends XMLEventImpl implements DTD {
    private String documentTypeDeclaration;
    /**
     * XMLEventAllocatorImpl stores the reader's Doctype object here.
     */
    private Object processedDTD;
    private List notations;
    private List entities;

    public DTDImpl() {
	super(XMLEvent.DTD);
    }

    public String getDocumentTypeDeclaration() {
	return documentTypeDeclaration;
    }

    public void setDocumentTypeDeclaration(String dtd) {
	documentTypeDeclaration = dtd;
    }

    public Object getProcessedDTD() {
	return processedDTD;
    }

    public void setProcessedDTD(Object dtd) {
	processedDTD = dtd;
    }

    public List getNotations() {
	return notations;
    }

    public void setNotations(List list) {
	notations = list;
    }

    public List getEntities() {
	return entities;
    }

    public void setEntities(List list) {
	entities = list;
    }
}
