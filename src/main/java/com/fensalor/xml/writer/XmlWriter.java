package com.fensalor.xml.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes XML text to a Writer. A start tag stays open after writeStartTag so that attributes can
 * follow (also on later lines after writeln); the next tag, text, comment or processing
 * instruction closes it, and an end tag right after it makes an empty element.
 * <p>
 * With an indent of 0 or more, tags, comments and processing instructions begin on a new line
 * indented by that many spaces per open element (plus indentPlus/indentMinus), except inside an
 * element that holds text, whose content is left exactly as written. With a negative indent no
 * layout is added.
 * write(...) and writeln(...) put out raw text, indented when it starts a line.
 */
public class XmlWriter extends Writer {
    /**
     * Two spaces per open element unless another indent is given.
     */
    private static final int DEFAULT_INDENT = 2;

    private Writer out;
    private int indent;
    /**
     * Indent steps; rises and falls with elements and also moves with indentPlus and indentMinus.
     */
    private int level;
    private boolean tagOpen;
    /**
     * True while nothing is on the current line, so the next output writes the indent first.
     */
    private boolean lineStart = true;
    /** Number of open elements. */
    private int depth;
    /** Depth of the outermost open element that holds text, or -1. */
    private int mixedDepth = -1;

    public XmlWriter(Writer out) {
        this(out, DEFAULT_INDENT);
    }

    public XmlWriter(Writer out, int indent) {
        // Makes the wrapped writer the lock object of this one.
        super(out);
        this.out = out;
        this.indent = indent;
    }

    // ----- raw output -----

    public void write(int c) throws IOException {
        startLine();
        out.write(c);
    }

    public void write(String str) throws IOException {
        // Empty output does not start the line, so no indent is written for nothing.
        if (str.length() > 0) {
            startLine();
            out.write(str);
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        if (len > 0) {
            startLine();
            out.write(cbuf, off, len);
        }
    }

    public void writeln() throws IOException {
        // Goes straight to out, so a blank line gets no indent.
        out.write('\n');
        lineStart = true;
    }

    public void writeln(String str) throws IOException {
        write(str);
        writeln();
    }

    public void indentPlus() {
        level++;
    }

    public void indentMinus() {
        if (level > 0)
            level--;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }

    // ----- markup -----

    public void writeXmlDeclaration(String encoding) throws IOException {
        writeXmlDeclaration(null, encoding);
    }

    public void writeXmlDeclaration(String version, String encoding) throws IOException {
        // Meant as the first output: it closes no start tag and starts no new line before itself.
        write("<?xml version=\"" + (version != null ? version : "1.0") + "\"");
        if (encoding != null)
            write(" encoding=\"" + encoding + "\"");
        write("?>");
        // A newline follows only when layout is on.
        if (indent >= 0)
            writeln();
    }

    public void writeDocType(String root, String publicId, String systemId) throws IOException {
        closeStartTag();
        breakLine();
        // Root and ids are written as given, with no escaping.
        write("<!DOCTYPE " + root);
        if (publicId != null) {
            write(" PUBLIC \"" + publicId + "\"");
            if (systemId != null)
                write(" \"" + systemId + "\"");
        } else if (systemId != null) {
            write(" SYSTEM \"" + systemId + "\"");
        }
        write(">");
    }

    public void writeStartTag(String tag) throws IOException {
        closeStartTag();
        breakLine();
        write("<" + tag);
        // Left open so writeAttribute can add to it.
        tagOpen = true;
        level++;
        depth++;
    }

    /**
     * Writes " name="value"" with the value escaped; meant to follow writeStartTag, or a raw
     * "&lt;tag" written by the caller. A null value writes nothing.
     */
    public void writeAttribute(String name, String value) throws IOException {
        if (value == null)
            return;
        // Goes through write so the indent comes first when attributes follow writeln; the closing
        // quote goes straight to out, as the line is already started.
        write(" " + name + "=\"");
        escape(value, true);
        out.write('"');
    }

    public void writeEndTag(String tag) throws IOException {
        // The indent drops first so the end tag lines up with its start tag.
        indentMinus();
        // Nothing written since the start tag, so it closes as an empty element, e.g. <a/>.
        if (tagOpen) {
            tagOpen = false;
            write("/>");
        } else {
            breakLine();
            write("</" + tag + ">");
        }
        // Leaving the element that first held text turns layout back on for what follows.
        if (depth == mixedDepth)
            mixedDepth = -1;
        // Guarded so extra end tags cannot make depth negative.
        if (depth > 0)
            depth--;
    }

    /**
     * Writes &lt;tag&gt;text&lt;/tag&gt;; a null text gives an empty element.
     */
    public void writeTaggedText(String tag, String text) throws IOException {
        writeStartTag(tag);
        if (text != null)
            writeText(text);
        writeEndTag(tag);
    }

    public void writeText(String text) throws IOException {
        closeStartTag();
        if (text != null)
            escape(text, false);
        // Even null or empty text marks the element as holding text, so no breaks are added inside
        // it afterwards.
        lineStart = false;
        markMixed();
    }

    public void writeText(char[] text, int start, int length) throws IOException {
        writeText(new String(text, start, length));
    }

    public void writeCDATA(String data) throws IOException {
        closeStartTag();
        // Written straight to out with no indent; e.g. "a]]>b" comes out as
        // <![CDATA[a]]]]><![CDATA[>b]]>.
        out.write("<![CDATA[");
        // "]]>" cannot appear inside a section: end the section between "]]" and ">".
        out.write(data.replace("]]>", "]]]]><![CDATA[>"));
        out.write("]]>");
        lineStart = false;
        markMixed();
    }

    public void writeCDATA(char[] data, int start, int length) throws IOException {
        writeCDATA(new String(data, start, length));
    }

    public void writeComment(String comment) throws IOException {
        closeStartTag();
        breakLine();
        // The text goes out unchanged, so the caller must keep "--" out of it.
        write("<!--" + comment + "-->");
    }

    public void writeProcessingInstruction(String target, String data) throws IOException {
        closeStartTag();
        breakLine();
        // With null or empty data no space follows the target.
        if (data != null && data.length() > 0)
            write("<?" + target + " " + data + "?>");
        else
            write("<?" + target + "?>");
    }

    // ----- helpers -----

    private void startLine() throws IOException {
        if (lineStart) {
            lineStart = false;
            // indent times level spaces, e.g. indent 2 at level 3 writes 6; a negative indent
            // writes none.
            for (int i = indent * level; i > 0; i--)
                out.write(' ');
        }
    }

    private void closeStartTag() throws IOException {
        if (tagOpen) {
            tagOpen = false;
            // Goes through write, so after writeln the > is indented on its new line.
            write(">");
        }
    }

    /**
     * Starts a new line before markup, unless formatting is off, the line is still empty, or an
     * open element holds text (a break there would change it).
     */
    private void breakLine() throws IOException {
        if (indent >= 0 && !lineStart && mixedDepth < 0)
            writeln();
    }

    private void markMixed() {
        // Only the outermost text-holding element is kept, so layout stays off until that element
        // ends.
        if (mixedDepth < 0)
            mixedDepth = depth;
    }

    private void escape(String s, boolean attribute) throws IOException {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                out.write("&amp;");
                break;
            case '<':
                out.write("&lt;");
                break;
            case '>':
                // Escaping > too keeps "]]>" out of text, where XML forbids it.
                out.write("&gt;");
                break;
            case '"':
                // Double quotes need escaping only in attribute values, which are double-quoted.
                if (attribute)
                    out.write("&quot;");
                else
                    out.write(c);
                break;
            case '\r':
                // Always escaped, as a parser turns a literal CR into a newline.
                out.write("&#13;");
                break;
            case '\n':
            case '\t':
                // In attributes tab and newline become &#9; and &#10; so attribute normalization
                // does not turn them into spaces; in text they stay.
                if (attribute)
                    out.write("&#" + (int) c + ";");
                else
                    out.write(c);
                break;
            default:
                out.write(c);
            }
        }
    }
}
