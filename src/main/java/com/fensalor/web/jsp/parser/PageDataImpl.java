package com.fensalor.web.jsp.parser;

import com.fensalor.web.jsp.tree.JspDocumentCreator;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.xml.writer.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.jsp.tagext.PageData;

/**
 * Allows the TagExtraInfo classes access the representation of a JSP document.
 *
 * With this class, TagExtraInfo classes may obtain the XML document representation
 * of a JSP page or JSP document, possibly in order to use an XML transformation on them.
 */
public class PageDataImpl extends PageData {

    /**
     * Set the system property to true to print each generated document to standard output.
     */
    private static final boolean debug = Boolean.getBoolean("com.fensalor.web.jsp.PageData.debug");
    private static final String ENCODING = "UTF-8";

    private byte[] data;

    private PageDataImpl(final byte[] data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public static PageData getPageData(final Node root) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Builds the whole XML view in memory once; every call to getInputStream then reads the
        // same bytes from the start.
        writeJspDocument(out, root);
        final byte[] data = out.toByteArray();
        if (debug) System.out.println(new String(data, ENCODING));
        return new PageDataImpl(data);
    }

    public static void writeJspDocument(final OutputStream out, final Node root) throws IOException {
        // The writer and the XML declaration both use UTF-8, so the declared encoding matches the
        // bytes.
        final XmlWriter writer = new XmlWriter(new OutputStreamWriter(out, ENCODING), 0);
        final JspDocumentCreator creator = new JspDocumentCreator(writer);
        writer.writeXmlDeclaration(ENCODING);
        creator.writeXml(root);
        // Flushing is needed because the writer buffers and the caller reads the stream right
        // after this returns.
        writer.flush();
    }

}
