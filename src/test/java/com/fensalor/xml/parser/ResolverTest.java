/*
 * These tests check XML catalog resolution and the stream parser. A public id registered with the
 * Resolver loads its DTD from a class loader, so an entity declared there expands in the document.
 * The parser tests cover line-end normalising, CDATA as its own event, unparsed entities and
 * notations, a failing entity that ends in a prefix colon, and the line number carried by a
 * ScanException.
 */
package com.fensalor.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class ResolverTest {
    static final String PUBLIC_ID = "-//Test//DTD Test Config 1.0//EN";

    /**
     * The system URL uses the reserved .invalid domain, so the DTD can only come from the
     * registered catalog entry.
     */
    private static String doc(String body) {
        return "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE config PUBLIC \"" + PUBLIC_ID + "\" \"http://invalid.invalid/none.dtd\">\n"
            + "<config>" + body + "</config>";
    }

    @Test
    public void publicIdResolvesToClassPathDtd() throws Exception {
        File dir = Files.createTempDirectory("dtd").toFile();
        File dtd = new File(dir, "t/config.dtd");
        dtd.getParentFile().mkdirs();
        FileWriter w = new FileWriter(dtd);
        w.write("<!ELEMENT config (#PCDATA)>\n<!ENTITY greeting \"hello from the dtd\">\n");
        w.close();

        Resolver resolver = new Resolver();
        resolver.registerCatalogEntry(PUBLIC_ID, "t/config.dtd",
            new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
        // A public id that was not registered resolves to null.
        assertNull(resolver.resolveEntity("-//Other//EN", "http://invalid.invalid/x.dtd"));

        XmlReader in = XmlReader.open(new InputSource(new StringReader(doc("&greeting;"))), resolver);
        assertEquals(PUBLIC_ID, in.getDoctype().getPublicID());
        // The entity declared in the DTD expands to its text inside config.
        assertEquals("hello from the dtd", in.takeLeaf("config"));
    }

    /**
     * Namespace-aware parsers are not validating and the others are. Coalescing is always on.
     */
    private static StreamParser open(String xml, boolean ns) throws Exception {
        StreamParser p = new StreamParser();
        p.setNamespaceAware(ns);
        p.setCoalescing(true);
        p.setValidating(!ns);
        p.open(new InputSource(new StringReader(xml)));
        return p;
    }

    @Test
    public void lineEndsNormalisedAndCdataKeptApart() throws Exception {
        // The xml prefix is declared explicitly, bound to its standard URI.
        StreamParser p = open("<a xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" xmlns:p=\"u\">"
            + "<b>x\r\ny\rz<![CDATA[w]]></b></a>", true);
        p.next();
        p.next();
        assertEquals(StreamParser.START, p.next());
        // A new String instance checks that the prefix lookup compares by value, not identity.
        assertEquals("u", p.getNamespaceURI(new String("p")));
        assertEquals(StreamParser.CHARS, p.next());
        // "\r\n" and a lone "\r" both become "\n".
        assertEquals("x\ny\nz", p.getValue());
        // Even with coalescing on, the CDATA section comes as its own event after the text.
        assertEquals(StreamParser.CDATA, p.next());
        assertEquals("w", p.getValue());
    }

    @Test
    public void unparsedEntityDeclaredAndUsable() throws Exception {
        // Declares notation n, an unparsed entity e with NDATA n, and an ENTITY attribute that
        // names e.
        StreamParser p = open("<!DOCTYPE a [<!NOTATION n SYSTEM \"file:/n\"><!ENTITY e SYSTEM \"file:/e\" NDATA n>"
            + "<!ELEMENT a EMPTY><!ATTLIST a s ENTITY #IMPLIED>]><a s=\"e\"/>", false);
        while (p.next() != StreamParser.END_DOC)
            continue;
        assertEquals(1, p.getDoctype().getNotations().size());
        // Exactly one notation and one entity end up in the doctype.
        assertEquals(1, p.getDoctype().getEntities().size());
    }

    /**
     * The timeout turns a parser stuck in a loop into a failure instead of a hang.
     */
    @Test(timeout = 10000, expected = SAXParseException.class)
    public void qnameEndingEntityTextFailsInsteadOfHanging() throws Exception {
        // The entity text "<p:" ends right after the prefix colon, which has to raise a
        // SAXParseException.
        StreamParser p = open("<!DOCTYPE r [<!ENTITY e \"<p:\">]><r>&e;</r>", true);
        while (p.next() != StreamParser.END_DOC)
            continue;
    }

    @Test
    public void malformedDocumentGivesScanExceptionWithLine() throws Exception {
        try {
            XmlReader in = XmlReader.open(new InputSource(new StringReader(
                "<a>\n<b>\n</a>")));
            in.takeStart("a");
            in.takeLeaf("b");
            fail("mismatched tags accepted");
        } catch (ScanException ex) {
            // ScanException is a SAXParseException, so callers can read the line number from it.
            SAXParseException sax = ex;
            assertEquals(3, sax.getLineNumber());
            // The message names the unclosed element "b".
            assertTrue(ex.getMessage(), ex.getMessage().contains("\"b\""));
        }
    }
}
