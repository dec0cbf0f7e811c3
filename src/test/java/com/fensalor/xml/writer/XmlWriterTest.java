/*
 * Round-trip and exact-output tests for XmlWriter. One test writes a config-like document and
 * reads it back with XmlReader to prove escaping and indentation survive parsing. Another mixes
 * raw lines with writer calls and compares the exact text. A third checks that text content is
 * kept as written and that a negative second constructor argument turns formatting off.
 */
package com.fensalor.xml.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.xml.reader.XmlReader;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.xml.sax.InputSource;

public class XmlWriterTest {

    private static XmlReader read(String xml) throws Exception {
        return XmlReader.open(new InputSource(new StringReader(xml)));
    }

    @Test
    public void configWrittenLikeTheConfigClassesReadsBack() throws Exception {
        StringWriter buf = new StringWriter();
        // The 4 is the indent width: the exact output in rawLinesAndDoctype shows four spaces per
        // indentPlus level.
        XmlWriter out = new XmlWriter(buf, 4);
        out.writeXmlDeclaration("UTF-8");
        out.writeStartTag("datasources");
        // attributes continued on further lines, as DataSourceConfig writes them
        out.writeStartTag("datasource");
        // The value holds &, < and quotes, which must be escaped in the attribute so the read-back
        // assertion gets the original string.
        out.writeAttribute("name", "a&b <\"c\">");
        out.writeln();
        // Attributes after writeln go on a continuation line one level deeper; indentMinus
        // restores the element's level before its children are written.
        out.indentPlus();
        // A parser normalizes literal newlines and tabs in attribute values to spaces, so the url
        // can only read back unchanged if the writer escapes them.
        out.writeAttribute("url", "line1\nline2\ttab");
        out.writeln();
        out.indentMinus();
        // "]]>" may not appear literally in element text. It is read back with WS_PRESERVE so
        // leading or trailing whitespace would not be trimmed away.
        out.writeTaggedText("description", "x < y & z ]]>");
        // A start tag followed directly by its end tag is expected to collapse to a self-closing
        // element, as the <q/> in the third test shows.
        out.writeStartTag("property");
        out.writeAttribute("name", "p");
        out.writeEndTag("property");
        out.writeEndTag("datasource");
        out.writeEndTag("datasources");
        out.close();

        XmlReader in = read(buf.toString());
        in.takeStart("datasources");
        in.takeStart("datasource");
        assertEquals("a&b <\"c\">", in.takeAttribute("name"));
        assertEquals("line1\nline2\ttab", in.takeAttribute("url"));
        assertEquals("x < y & z ]]>", in.takeLeaf("description", XmlReader.WS_PRESERVE));
        // atStart only tests the next element without consuming it, so takeStart still has to be
        // called.
        assertTrue(in.atStart("property"));
        in.takeStart("property");
        assertEquals("p", in.takeAttribute("name"));
        in.takeEnd("property");
        in.takeEnd("datasource");
        in.takeEnd("datasources");
        assertTrue(in.atEndOfDocument());
    }

    @Test
    public void rawLinesAndDoctype() throws Exception {
        StringWriter buf = new StringWriter();
        XmlWriter out = new XmlWriter(buf, 4);
        // With both ids null the expected text is "<!DOCTYPE CONFIG>" with no external identifier;
        // the writeln after it ends the line.
        out.writeDocType("CONFIG", null, null);
        out.writeln();
        out.writeln("<CONFIG>");
        out.indentPlus();
        // write emits raw markup unescaped, and writeAttribute then appends NAME="Port" to that
        // open tag. The pending indent is placed at the start of the line, giving four spaces
        // before <ATTRIBUTE.
        out.write("<ATTRIBUTE");
        out.writeAttribute("NAME", "Port");
        out.writeln("/>");
        out.indentMinus();
        out.writeln("</CONFIG>");
        out.close();
        assertEquals("<!DOCTYPE CONFIG>\n<CONFIG>\n    <ATTRIBUTE NAME=\"Port\"/>\n</CONFIG>\n",
                     buf.toString());

        XmlReader in = read(buf.toString());
        assertEquals("CONFIG", in.getDoctype().getName());
        in.takeStart("CONFIG");
        in.takeStart("ATTRIBUTE");
        assertEquals("Port", in.takeAttribute("NAME"));
    }

    @Test
    public void textIsKeptAsWrittenAndUnformattedWriterAddsNothing() throws Exception {
        StringWriter buf = new StringWriter();
        // With indent 2, the text inside <p> keeps its surrounding spaces and gets no added line
        // breaks or indentation. Only the boundary between the top-level elements gets a newline,
        // and there is no trailing newline since nothing closes the writer.
        XmlWriter out = new XmlWriter(buf, 2);
        out.writeStartTag("p");
        out.writeText(" a ");
        out.writeStartTag("b");
        // CDATA content is written verbatim, so "<b>" is not escaped.
        out.writeCDATA("<b>");
        out.writeEndTag("b");
        out.writeEndTag("p");
        out.writeStartTag("q");
        out.writeEndTag("q");
        assertEquals("<p> a <b><![CDATA[<b>]]></b></p>\n<q/>", buf.toString());

        buf = new StringWriter();
        // An indent of -1 switches formatting off: the assertions expect no newline anywhere.
        out = new XmlWriter(buf, -1);
        // A null encoding leaves the encoding pseudo-attribute out of the declaration.
        out.writeXmlDeclaration("1.0", null);
        out.writeStartTag("a");
        out.writeStartTag("b");
        out.writeEndTag("b");
        out.writeComment("c");
        out.writeEndTag("a");
        assertFalse(buf.toString().contains("\n"));
        assertEquals("<?xml version=\"1.0\"?><a><b/><!--c--></a>", buf.toString());
    }
}
