/*
 * Reads a security configuration and a nested field map from XML, writes each back with XmlWriter,
 * reads that output into a fresh object and compares the two. Both tests follow the same order:
 * read, write, flush, read again. So the checks on the copy show that what writeConfig emits is
 * what readConfig accepts.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Parts of the bean configuration are written and read back unchanged.
 */
public class BeanConfigRoundTripTest {
    /**
     * Wraps a string as the SAX input source XmlReader.open takes.
     */
    private static XmlReader open(String xml) throws Exception {
        return XmlReader.open(new InputSource(new StringReader(xml)));
    }

    @Test
    public void securityMechanismsSurviveWriteAndRead() throws Exception {
        CSISecMechanisms sec = new CSISecMechanisms();
        XmlReader in = open("<ior-security-config><transport-config>"
            + "<integrity>REQUIRED</integrity><confidentiality>SUPPORTED</confidentiality>"
            + "</transport-config><as-context><auth-method>USERNAME_PASSWORD</auth-method>"
            + "<required>true</required></as-context>"
            + "<sas-context><caller-propagation>SUPPORTED</caller-propagation></sas-context>"
            + "</ior-security-config>");
        sec.readConfig(in);
        in.close();
        // Checked on the first read, so a later mismatch points at the write or the reread, not at
        // the parse of the source XML.
        assertTrue(sec.isSSLRequired());
        assertEquals(2 | 4, sec.getTransportSupports());

        StringWriter buf = new StringWriter();
        XmlWriter out = new XmlWriter(buf);
        sec.writeConfig(out);
        // Flushed before buf is read, so every written tag is in the string.
        out.flush();
        CSISecMechanisms copy = new CSISecMechanisms();
        in = open(buf.toString());
        copy.readConfig(in);
        in.close();
        // The copy must carry the same supports and requires values as the object it was written
        // from.
        assertEquals(sec.getTransportSupports(), copy.getTransportSupports());
        assertEquals(sec.getTransportRequires(), copy.getTransportRequires());
        assertEquals("USERNAME_PASSWORD", copy.getAuthMethod());
        assertTrue(copy.getAuthRequired());
        // The authorization values are checked only on the copy.
        assertEquals(1024, copy.getAuthorizationSupports());
        assertEquals(0, copy.getAuthorizationRequires());
    }

    @Test
    public void nestedFieldMapSurvivesWriteAndRead() throws Exception {
        FieldMap map = new FieldMap();
        XmlReader in = open("<m><field-map field='id' column='ID'/>"
            + "<field-map field='address'><field-map field='city' column='CITY'/></field-map></m>");
        // The test takes the m wrapper itself and writes it again around writeConfig, since
        // readConfig consumes only the field-map elements between the caller's tags.
        in.takeStart("m");
        map.readConfig(in);
        in.takeEnd("m");
        in.close();

        StringWriter buf = new StringWriter();
        XmlWriter out = new XmlWriter(buf);
        out.writeStartTag("m");
        map.writeConfig(out);
        out.writeEndTag("m");
        out.flush();

        FieldMap copy = new FieldMap();
        in = open(buf.toString());
        in.takeStart("m");
        copy.readConfig(in);
        in.takeEnd("m");
        in.close();
        // The size is 2 for the top-level fields id and address; city is held in the child map of
        // address, which has no column of its own.
        assertEquals(2, copy.size());
        assertEquals("ID", copy.getColumn("id"));
        assertNull(copy.get("address").getColumn());
        assertEquals("CITY", copy.get("address").getChildMap().getColumn("city"));
    }
}
