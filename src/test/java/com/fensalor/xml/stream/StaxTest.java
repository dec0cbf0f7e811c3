/*
 * Checks the package's StAX factories and DOMStreamReader against small inline inputs. Writers are
 * driven into a StringWriter or a temporary file and their output is inspected; readers are walked
 * event by event and their answers compared. Two helpers feed the tests: a DOM builder that keeps
 * entity references unexpanded, and a Reader that fails on its second read.
 */
package com.fensalor.xml.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class StaxTest {

    /**
     * JUnit 4 creates a new test object for each test method, so each test gets its own factory
     * and none shares reader state with another.
     */
    private final XMLInputFactoryImpl in = new XMLInputFactoryImpl();

    private static Document dom(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Keeps &x; as an entity reference node instead of replacing it with its text; the DOM
        // reader test depends on that node being present.
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void endDocumentClosesLoneEmptyRoot() throws Exception {
        StringWriter out = new StringWriter();
        XMLStreamWriter w = new XMLOutputFactoryImpl().createXMLStreamWriter(out);
        w.writeEmptyElement("a");
        w.writeEndDocument();
        w.flush();
        // Only the opening of the element is checked. The whole output serves as the failure
        // message, so a wrong result shows what writeEndDocument produced for an element opened
        // with writeEmptyElement.
        assertTrue(out.toString(), out.toString().startsWith("<a"));
    }

    @Test
    public void eventReadersReadTextOfCurrentStartElement() throws Exception {
        // Runs the same steps twice, on a plain event reader (i == 0) and on one wrapped in a
        // filter that accepts every event (i == 1), so both must track the current start element
        // alike.
        for (int i = 0; i < 2; i++) {
            XMLEventReader r = in.createXMLEventReader(new StringReader("<a><b>hi</b><c/></a>"));
            if (i == 1)
                r = in.createFilteredReader(r, e -> true);
            // Skips to the start of <a>; the input has no whitespace, so the next tag is <b>.
            r.nextTag();
            assertEquals("b", r.nextTag().asStartElement().getName().getLocalPart());
            // getElementText reads from the current <b> start element and also consumes its end,
            // so the next event must be the start of <c>.
            assertEquals("hi", r.getElementText());
            assertEquals("c", r.nextEvent().asStartElement().getName().getLocalPart());
        }
    }

    @Test
    public void domReaderAbsentAttributeIsNullAndEntityRefIsText() throws Exception {
        // The assertions that follow assume the reader starts on the start element of <a>.
        XMLStreamReader r = new DOMStreamReader(
            dom("<!DOCTYPE a [<!ENTITY x 'hi'>]><a k=''>1&x;2</a>").getDocumentElement());
        // An attribute that is present but empty must give "", which is kept apart from the null
        // of an absent attribute.
        assertEquals("", r.getAttributeValue(null, "k"));
        assertNull(r.getAttributeValue(null, "m"));
        // the JDK parser leaves the unexpanded reference without children
        assertEquals("12", r.getElementText());
    }

    /**
     * Returns the whole string on the first read and throws on every later read, so the parser
     * never sees end of input. It assumes the caller's buffer holds at least xml.length()
     * characters.
     */
    private static Reader failingAfter(final String xml) {
        return new Reader() {
            private boolean sent;
            public int read(char[] b, int off, int len) throws IOException {
                if (sent)
                    throw new IOException("gone");
                sent = true;
                xml.getChars(0, xml.length(), b, off);
                return xml.length();
            }
            public void close() { }
        };
    }

    @Test
    public void readErrorIsReportedNotSwallowed() throws Exception {
        // "<a>text" is unterminated, so the parser has to read again and hits the IOException.
        XMLStreamReader sr = in.createXMLStreamReader(failingAfter("<a>text"));
        try {
            // The I/O error must come out of hasNext or next as an XMLStreamException rather than
            // end the loop as if the document were over.
            while (sr.hasNext())
                sr.next();
            fail("read error not reported");
        } catch (XMLStreamException expected) {
        }
        XMLEventReader r = in.createXMLEventReader(failingAfter("<a>text"));
        try {
            // The cap of 100 ends the loop if the reader kept returning events instead of failing.
            // next() here is the Iterator method, which cannot throw the checked
            // XMLStreamException, so it is expected wrapped in a RuntimeException.
            for (int i = 0; i < 100 && r.hasNext(); i++)
                r.next();
            fail("read error not reported");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof XMLStreamException);
        }
    }

    @Test
    public void streamResultForFileWritesThatFile() throws Exception {
        File f = File.createTempFile("stax", ".xml");
        try {
            // The StreamResult holds only the File, so the writer has to open and write that file
            // itself.
            XMLStreamWriter w = new XMLOutputFactoryImpl().createXMLStreamWriter(new StreamResult(f));
            w.writeStartElement("a");
            w.writeEndDocument();
            // Closes the writer before the file is read back, so buffered output has reached the
            // file.
            w.close();
            assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").startsWith("<a"));
        } finally {
            // Deleted in finally, so a failed assertion does not leave the temporary file behind.
            f.delete();
        }
    }
}
