/*
 * Builds a DDBeanRootImpl tree from XML using SAX. parse sets up a reader with this object as
 * content, error and lexical handler. The callbacks keep current pointing at the bean for the
 * innermost open element: startElement adds a child and moves down, and endElement moves back to
 * the parent. DTD public and system IDs seen in startDTD are copied into the root, and root and
 * current are fields that each start callback reassigns.
 */
package com.fensalor.deploy.model;

import com.fensalor.deploy.runtime.XmlUtil;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * DD parser
 */
final class DDBeanParser extends DefaultHandler
        implements LexicalHandler {
    private DDBeanRootImpl root;
    private DDBeanImpl current;
    private String publicId;
    private String systemId;

    public DDBeanRootImpl parse(String url, boolean validation) throws Exception {
        return parse(new StreamSource(url), validation);
    }

    public DDBeanRootImpl parse(StreamSource streamSource, boolean validation) throws Exception {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            XMLReader parser = spf.newSAXParser().getXMLReader();
            // Validation follows the caller's flag, external general entities are turned off, and
            // the lexical handler registration is what delivers startDTD.
            parser.setFeature("http://xml.org/sax/features/validation", validation);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            parser.setContentHandler(this);
            parser.setErrorHandler(this);
            parser.setEntityResolver(XmlUtil.getDefaultResolver());
            
            InputSource input = null;
            // Prefers a byte stream, then a reader, then the system ID alone; the system ID is
            // copied onto stream and reader inputs so relative references can resolve against it.
            if (streamSource.getInputStream() != null) {
                input = new InputSource(streamSource.getInputStream());
                input.setSystemId(streamSource.getSystemId());
            } else if (streamSource.getReader() != null) {
                input = new InputSource(streamSource.getReader());
                input.setSystemId(streamSource.getSystemId());
            } else {
                input = new InputSource(streamSource.getSystemId());
            }
            parser.parse(input);
        } catch (Exception ex) {
            throw ex;
        }

        return root;
    }

    public void startDTD(String name, String publicId, String systemId) {
        this.publicId = publicId;
        this.systemId = systemId;
        // SAX reports the DTD after startDocument and before the first element, so this swaps in
        // an empty root that carries the DTD IDs.
        current = root = new DDBeanRootImpl(publicId, systemId);
    }

    public void startDocument() {
        current = root = new DDBeanRootImpl(publicId, systemId);
    }

    public void startElement(String namespaceURI, String local, String qName, 
            Attributes attributes) throws SAXException 
    {
        // The first element becomes the root's single element child; every nested element becomes
        // a child of the bean still open.
        current = current.addChildBean(qName);
        // add attributes
        int len = attributes.getLength();
        for (int i = 0; i < len; i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            // Each attribute goes through setAttribute and fires a change event on the root, but a
            // freshly parsed root has no listeners yet.
            current.setAttribute(name, value);
        }
    }

    public void endElement(String namespaceURI, String local, String qName) throws SAXException {
        assert current != null;
        // After the outermost element closes, current is back at the root bean.
        current = (DDBeanImpl)current.getParent();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        assert current != null;
        // Each chunk is trimmed and whitespace-only chunks are dropped, so text split across calls
        // joins without a space: " a " then " b" becomes "ab".
        String text = new String(ch, start, length).trim();
        if (text.length() > 0) {
            current.addText(text);
        }
    }

    /**
     * Left empty: of the LexicalHandler callbacks, only startDTD does any work.
     */
    public void endDTD() {
    }

    public void startEntity(String name) {
    }

    public void endEntity(String name) {
    }

    public void startCDATA() {
    }

    public void endCDATA() {
    }

    public void comment(char[] ch, int start, int length) {
    }
   
}
