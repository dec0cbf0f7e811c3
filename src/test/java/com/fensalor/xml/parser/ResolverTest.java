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
        assertNull(resolver.resolveEntity("-//Other//EN", "http://invalid.invalid/x.dtd"));

        XmlReader in = XmlReader.open(new InputSource(new StringReader(doc("&greeting;"))), resolver);
        assertEquals(PUBLIC_ID, in.getDoctype().getPublicID());
        assertEquals("hello from the dtd", in.takeLeaf("config"));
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
            SAXParseException sax = ex;
            assertEquals(3, sax.getLineNumber());
            assertTrue(ex.getMessage(), ex.getMessage().contains("\"b\""));
        }
    }
}
