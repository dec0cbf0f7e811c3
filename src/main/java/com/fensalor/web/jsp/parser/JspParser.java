/*
 * Chooses a tree maker and a parser for a page or tag file, then parses the page together with its
 * prelude and coda includes. parse picks the tag-file or page tree maker and decides between XML
 * document syntax and standard syntax. It then parses the preludes, the page and the codas into
 * the same root, and validates the tree only if nothing has been logged. The shared compilation
 * context carries the XML-form flag, which parseInclude switches for each included file and
 * restores afterwards. Any logged error ends in a ParseException.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.util.FileUtil;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;
import com.fensalor.xml.parser.Resolver;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An abstracted JSP parser for both JSP pages and JSP documents.
 */
public class JspParser {

    protected JspCompilationContext context;

    public static JspParser getJspParser(final JspCompilationContext context) {
        return new JspParser(context);
    }

    protected JspParser(final JspCompilationContext context) {
        this.context = context;
    }

    /**
     * The XML flag is set on the context before any include is parsed, so parseInclude can save
     * and restore it. Validation is skipped once errors exist. The error count is checked again
     * afterwards because validation itself can log errors.
     */
    public Node.Root parse(final URL resource, final String file) throws IOException {
        final TreeMaker treeMaker = context.isTagFile() ? new TagFileTreeMaker(context) : new JspPageTreeMaker(context);
        final boolean xml = isXml(context.getSyntax(), resource, file);
        final JspParserImpl parser = xml ? new JspDocumentParser(context, treeMaker) : new JspPageParser(context, treeMaker);
        context.setXmlFormed(xml);
        final Node.Root root = treeMaker.getRootNode();
        final Log log = context.getLog();
        parseIncludes(treeMaker, root, context.getIncludePreludeList()); // parse the prelude includes first

        parser.parse(resource, file);
        parseIncludes(treeMaker, root, context.getIncludeCodaList());    // then the coda includes
        if (log.nerrors() == 0) treeMaker.validateTree();
        if (log.nerrors() != 0)
            throw new ParseException(Resources._T("ERR_COMPILE_ERROR_X", log.getLoggedMessages()), log.getLoggedMessages());
        return root;
    }

    /**
     * Each included file gets its own syntax decision, because "guess" is neither "xml" nor "jsp"
     * and detection falls through to the extension and content checks. pushInclude and popInclude
     * bracket the nested parse. Restoring the flag lets the including file continue in its own
     * syntax.
     */
    public void parseInclude(final TreeMaker treeMaker, final Node body, final URL resource, final String file) throws IOException {
        final boolean isXml = context.isXmlFormed();
        final boolean includeIsXml = isXml("guess", resource, file);
        final JspParserImpl parser = includeIsXml ?  new JspDocumentParser(context, treeMaker) : new JspPageParser(context, treeMaker);
        context.setXmlFormed(includeIsXml);
        treeMaker.pushInclude();
        parser.parseInclude(resource, file, body);
        treeMaker.popInclude(body);
        context.setXmlFormed(isXml); // restore the flag
    }

    /**
     * Blank entries are skipped and relative names are made absolute, so "inc/a.jspf" is looked up
     * as "/inc/a.jspf" after normalization. A missing resource logs an error with no location, and
     * the loop goes on. Each file that is found is parsed through a fresh parser and recorded as a
     * dependency.
     */
    private void parseIncludes(final TreeMaker treeMaker, final Node root, final String[] includeList) throws IOException {
        if (includeList == null) return;
        for (String file : includeList) {
            if (file.trim().length() == 0) continue;
            if (!file.startsWith("/")) file = "/" + file;
            file = FileUtil.normalize(file);
            final URL resource = context.getResource(file);
            if (resource == null) {
                context.getLog().error(null, "JSP_INCLUDE_FILE_NOT_FOUND", file);
                continue;
            }
            final JspParser parser = JspParser.getJspParser(context);
            parser.parseInclude(treeMaker, root, resource, file);
            context.addDependency(file);
        }
    }

    /**
     * Tag files are decided by the ".tagx" extension alone, and an explicit syntax takes
     * precedence next. Otherwise the file is read with a non-validating, namespace-aware SAX
     * parser. The handler aborts at the first element, and the exception raised by that abort is
     * ignored like any read failure, so the answer depends only on what the handler recorded.
     */
    private boolean isXml(final String syntax, final URL resource, final String file) {
        if (context.isTagFile()) return file.endsWith(".tagx") ? true : false;
        if ("xml".equals(syntax)) return true;
        if ("jsp".equals(syntax)) return false;
        final WebModule webapp = context.getWebModule();
        if (webapp.isVersion(2, 4) && file.endsWith(".jspx")) return true;
        final SimpleHandler handler = new SimpleHandler();
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            final SAXParser parser = factory.newSAXParser();
            parser.parse(resource.toString(), handler);
        } catch(Exception ex) {}
        return handler.isJspDocument();
    }

    /**
     * SAX handler that records the top element of an XML document and stops parsing there.
     */
    private static class SimpleHandler extends DefaultHandler {

        String topElementURI;
        String topElementName;
        private static Resolver resolver;

        public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
            topElementURI = uri;
            topElementName = localName;
            throw new SAXException("stop");
        }

        /**
         * True only when the first element is root in the JSP page namespace; if parsing failed
         * before any element, both fields are null and the result is false.
         */
        public boolean isJspDocument() {
            if (topElementURI == null || topElementName == null) return false;
            return (topElementURI.equals("http://java.sun.com/JSP/Page") && topElementName.equals("root"));
        }

        public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
            return resolver.resolveEntity(publicId, systemId);
        }

        static {
            // The resolver is fetched once when the class loads and is shared by every handler for
            // entity lookups.
            resolver = XmlUtil.getDefaultResolver();
        }

    }

}
