package com.fensalor.tools.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * xml manager.
 * just simple.
 */
public class XmlUtil {

    /**
     * Turns off fetching of external DTDs during non-validating parsing.
     */
    private static final String feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    public static Document read(File file) throws SAXException, MalformedURLException, DocumentException {
        SAXReader reader = new SAXReader(false);
        reader.setFeature(feature, false);
        // do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return reader.read(file);
    }

    public static Document read(InputStream is) throws SAXException, DocumentException {
        SAXReader reader = new SAXReader(false);
        reader.setFeature(feature, false);
        // do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return reader.read(is);
    }

    /**
     * Joins base with each path segment in order, so read("a", "b", "c.xml") reads a/b/c.xml.
     */
    public static Document read(File base,String... paths) throws SAXException, MalformedURLException, DocumentException {
        File f = new File(base.getPath());
        if (paths !=null) {
            for (String p : paths) {
                f = new File(f.getPath(), p);
            }
        }
        return read(f);
    }

    public static Document read(String base,String... paths) throws SAXException, MalformedURLException, DocumentException {
        return read(new File(base),paths);
    }

    public static void save(Document document, OutputStream os) throws IOException {
        //save in utf-8
        XMLWriter writer = new XMLWriter(new OutputStreamWriter(os, Charset.forName("utf-8")), OutputFormat.createPrettyPrint());
        writer.write(document);
        writer.close();
    }

    public static void saveClose(Document document, String pathName) throws IOException {
        File out = new File(pathName);
        // Parent directories are created first; a bare file name has no parent and needs
        // none.
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(out), Charset.forName("utf-8")), OutputFormat.createPrettyPrint());
        writer.write(document);
        writer.close();
    }

    public static Element elementByXPath(Document document, String xpath) {
        return (Element) document.selectSingleNode(xpath);
    }

    public static List<Element> elementsByXpath(Document document, String xpath) {
        return (List) document.selectNodes(xpath);
    }
}
