/*
 * Parses a JSP page or included fragment written in XML syntax by driving a SAX reader with this
 * object as its content, entity and error handler, and turns the events into nodes through the
 * tree maker. The body field holds the current parent node: startElement pushes a new node onto it
 * and endElement pops back with getParent, after first flushing any text collected in the shared
 * template buffer since textBegin. Before parsing, the page encoding is worked out from the
 * leading bytes and the XML declaration and checked against the context's default. After a
 * top-level parse, property-group defaults and a charset are filled into the root's contentType
 * and buffer attributes.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.util.FileUtil;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

class JspDocumentParser implements JspParserImpl,
	ContentHandler, EntityResolver, ErrorHandler
{
    /**
     * Placeholder pushed as the current body for directives and scripting elements so the matching
     * endElement can pop back to parent; it visits nothing. allowText is true only for scripting
     * elements, whose text is kept as code, and false for directives, where non-whitespace text is
     * reported.
     */
    static class NoBodyNode extends Node.Error {
	Node parent;
        boolean allowText;

	NoBodyNode(String tag, Node parent, boolean allowText) {
            super(tag);
	    this.parent = parent;
            this.allowText = allowText;
	}

	public Node getParent() {
	    return parent;
	}

	public void accept(Node.Visitor v) {
	}
    }

    /**
     * 编译上下文.
     */
    private JspCompilationContext context;
    private TreeMaker treeMaker;

    /**
     * 已经读入但模板数据.
     */
    private CharBuffer textBuf;
    private Log log;
    /**
     * Current parent for new children; parse starts it at the root node and parseInclude at the
     * inner node.
     */
    private Node body;
    /**
     * Custom action with tagdependent body content while its body is open, else null; tagdepAttr
     * is the jsp:attribute inside it that is being parsed, else null.
     */
    private Node tagdepBody;
    private Node tagdepAttr;
    /**
     * Path of the file being parsed, used for error locations and for resolving relative includes.
     */
    private String currentFile;
    /**
     * Supplied by the reader before content events, and read for line numbers.
     */
    private Locator locator;

    /**
     * 当前正在处理的文本元素的开始位置.
     */
    private int textBegin;
    /**
     * Encoding found by findPageEncoding for the current file; null when the file could not be
     * read, in which case pageEncoding is not checked.
     */
    private String defaultEncoding;

    JspDocumentParser(JspCompilationContext context, TreeMaker treeMaker) {
	this.context = context;
	this.treeMaker = treeMaker;
	// Template text from every file goes into the context's buffer; textBegin starts at its
	// current end so earlier text is not processed again.
	textBuf = context.getTemplateText();
	textBegin = textBuf.length();
        log = context.getLog();
    }

    /**
     * 解析文件.
     *
     * @param resource 包含源代码的URL资源
     */
    public void parse(URL resource, String file) throws IOException {
        // Text and elements of a top-level document hang under the root node.
        body = treeMaker.getRootNode();
        currentFile = file;

        // 首先查找缺省编码
        defaultEncoding = findPageEncoding(resource,
                context.getDefaultEncoding());

	// A SAX parse error is logged with the current line before being wrapped together with all
	// logged messages; other SAX errors are wrapped only.
	try {
	    XMLReader parser = getXMLReader();
	    parser.parse(resource.toString());
	} catch (SAXParseException ex) {
            log.rawError(location(), ex.getMessage());
	    throw new ParseException(
                ex.getMessage(), log.getLoggedMessages());
	} catch (SAXException ex) {
	    throw new ParseException(
                ex.getMessage(), log.getLoggedMessages());
	}

	// 处理JspPropertyGroup指定的jsp-property-group元素
        Node.Root root = treeMaker.getRootNode();
        WebContainer webContainer =
            context.getWebModule().getContainer();

	// Without a container no property group applies, and only the contentType charset step below
	// runs.
	JspPropertyGroup jspPropertyGroup = webContainer == null ? null :
	    webContainer.getJspPropertyGroup(context.getPath());

	// Group defaults only fill attributes the page left unset, so a page directive value wins.
	if (jspPropertyGroup != null && jspPropertyGroup.getDefaultContentType()
		!= null) {
	    String contentType = root.getAttribute("contentType");
	    if (contentType == null) {
		root.setAttribute("contentType",
			jspPropertyGroup.getDefaultContentType());
	    }
	}

	if (jspPropertyGroup != null && jspPropertyGroup.getBuffer() != null) {
	    String bufferSize = root.getAttribute("buffer");
	    if (bufferSize == null) {
		root.setAttribute("buffer", jspPropertyGroup.getBuffer());
	    }
	}

	// For pages but not tag files, contentType defaults to text/xml and gets a UTF-8 charset
	// unless it already names one; for example text/html becomes text/html;charset=UTF-8. The
	// check ignores case, so a value with CHARSET= is kept as is.
	if (!context.isTagFile()) {
	    String contentType = root.getAttribute("contentType");

	    if (contentType == null)
		contentType = "text/xml";

	    if (contentType.toLowerCase().indexOf("charset=") == -1) {
		contentType += ";charset=UTF-8";
	    }

	    root.setAttribute("contentType", contentType);
	}

	log.info("XML_FORMED", file);
    }

    /**
     * 解析包含文件.
     *
     * @param resource 包含源代码的URL资源
     * @param parent 父结点
     */
    public void parseInclude(URL resource, String file, Node parent)
            throws IOException {
        // Included content is attached under the tree maker's inner node instead of the root, and
        // none of the root attribute defaults are applied.
        body = treeMaker.getInnerNode();
        currentFile = file;

        // 首先查找缺省编码
        defaultEncoding = findPageEncoding(resource,
                context.getDefaultEncoding());

	try {
	    XMLReader parser = getXMLReader();
	    parser.parse(resource.toString());
        } catch (SAXParseException ex) {
            log.rawError(location(), ex.getMessage());
	    throw new ParseException(
                ex.getMessage(), log.getLoggedMessages());
	} catch (SAXException ex) {
	    throw new ParseException(
                ex.getMessage(), log.getLoggedMessages());
	}
    }
    
    /**
     * A new reader is built on each call; the namespace-prefixes feature makes xmlns attributes
     * show up in the attribute list, which startElement needs in order to load tag libraries.
     */
    private XMLReader getXMLReader() throws ParseException {
	try {
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setValidating(false);
	    factory.setNamespaceAware(true);
	    factory.setFeature("http://xml.org/sax/features/namespace-prefixes",
		    true);

	    // The dynamic validation feature is optional; a factory that rejects it is used without
	    // it.
	    try {
		// check to see if we can enable schema validation on Parser
		factory.setFeature("http://apache.org/xml/features/validation/dynamic", true);
	    } catch (Exception ex) {
	    }

	    XMLReader parser = factory.newSAXParser().getXMLReader();
	    parser.setContentHandler(this);
	    parser.setEntityResolver(this);
	    parser.setErrorHandler(this);
	    return  parser;
	} catch (ParserConfigurationException ex) {
	    throw new ParseException(ex.toString(), log.getLoggedMessages());
	} catch (SAXException ex) {
	    throw new ParseException(ex.toString(), log.getLoggedMessages());
	}
    }

    // EntityResolver接口

    public InputSource resolveEntity(String name, String uri)
	    throws SAXException {
	// Only references beginning with a slash are resolved, through the web context, and recorded
	// as dependencies of the page; returning null for any other leaves it to the reader's default
	// resolution.
	InputSource retval = null;

	try {
	    if (uri != null && uri.startsWith("/")) {
		URL resource = context.getResource(uri);
		retval = new InputSource(resource.openStream());
		retval.setSystemId(uri);
		context.addDependency(uri);
	    }
	    return retval;
	} catch (IOException ex) {
	    throw new SAXException(ex.toString());
	}
    }

    // ContentHandler接口

    public void setDocumentLocator(Locator locator) {
	this.locator = locator;
    }

    /**
     * Returns null until the reader supplies a locator; the file is named without its leading
     * slash, so /a/b.jspx is reported as a/b.jspx.
     */
    private Location location() {
	if (locator == null)
	    return null;

	// 去掉开头的斜线
        String file = currentFile;
        if (file.startsWith("/"))
            file = file.substring(1);
	return new Location(file, locator.getLineNumber());
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void startElement(String namespaceURI, String localName,
                             String tag, Attributes atts) throws SAXException {
        // The first element seen while the root is current gives the root its location.
        Location location = location();
        if (body == treeMaker.getRootNode())
            body.setLocation(location);

        // 处理XML元素前面的模板数据
	processText(body, location);

        // An element nested inside a directive or scripting element is reported, but processing
        // goes on.
        if (body instanceof NoBodyNode) {
            log.error(location, "JSP_TAG_NOT_ALLOWED", tag);
        }

	// Linked maps keep the order of attributes and namespace declarations for the rebuilt template
	// text.
	Map<String, String> attributes = new LinkedHashMap<String, String>();
	Map<String, String> namespaces = new LinkedHashMap<String, String>();

	for (int i = 0; i < atts.getLength(); i++) {
	    String name = atts.getQName(i);

	    // A plain xmlns declares the default namespace, stored under the empty prefix.
	    if (name.equals("xmlns") || name.startsWith("xmlns:")) {
		// 处理名字空间

		String prefix = name.equals("xmlns") ? "" :
			name.substring("xmlns:".length());
		String uri = atts.getValue(i);

		// Only namespaces that are neither the JSP namespace nor a tag library are kept, to be
		// written back into template output or added to the root; tag library URIs are loaded
		// under their prefix instead.
		if (!uri.equals("http://java.sun.com/JSP/Page") &&
			!treeMaker.isTagLibraryURI(uri))
		    namespaces.put(prefix, uri);

		if (treeMaker.isTagLibraryURI(uri))
		    treeMaker.loadTagLibrary(prefix, uri, location);
	    } else {
		String value = atts.getValue(i);

		// A value written as %= x % is rewrapped to <%= x %>, the request-time form passed on to
		// the tree maker.
		if (value.startsWith("%=") && value.endsWith("%")) {
		    value = "<" + value + ">";
		}

		attributes.put(name, value);
	    }
	}

	// Inside a tagdependent body only jsp:attribute and jsp:body become real nodes; every other
	// element is rebuilt as template text. A jsp:attribute is remembered in tagdepAttr, which
	// switches tag-dependent handling off until it closes.
	if (isTagDependentContent()) {
	    if (namespaceURI.equals("http://java.sun.com/JSP/Page") &&
		    localName.equals("attribute")) {
		body = treeMaker.processTag(body, tag,
			"http://java.sun.com/JSP/Page", 
			attributes, location);

		tagdepAttr = body;
	    } else if (namespaceURI.equals("http://java.sun.com/JSP/Page") &&
		    localName.equals("body")) {
		// 特别处理<jsp:body>
		body = treeMaker.processTag(body, tag,
			"http://java.sun.com/JSP/Page", 
			attributes, location);
	    } else {
		// 把属性全部还原成模板数据
		body = treeMaker.processDocumentTemplate(body, tag,
			attributes, namespaces, location);
	    }
	} else if (namespaceURI.equals("http://java.sun.com/JSP/Page")) {
	    // Each directive pushes a NoBodyNode so its end tag pops cleanly and any text inside it is
	    // rejected.
	    if (localName.startsWith("directive.")) {
		String directive = localName.substring(
			"directive.".length());

		if (directive.equals("include")) {
		    parseIncludeDirective(body, attributes, location);
		    body = new NoBodyNode(tag, body, false);
		} else if (directive.equals("taglib")) {
                    // 在文档格式文件中不允许taglib指令
                    log.error(location(), "JSP_UNKNOWN_DIRECTIVE", directive);
                    body = new NoBodyNode(tag, body, false);
                } else {
		    treeMaker.processDirective(directive, attributes, location);
		    body = new NoBodyNode(tag, body, false);

		    // These settings go to the context at once, so later text of this file is handled with
		    // them; Boolean.valueOf turns any value other than true, ignoring case, into false.
		    if (directive.equals("page") ||
			    directive.equals("tag")) {
                        String att;
			// 应用特殊设定
			if ((att = attributes.get("isELIgnored")) != null)
			    context.setELIgnored(Boolean.valueOf(att));
			if ((att =
				attributes.get("deferredSyntaxAllowedAsLiteral"))
			    != null)
			    context.setDeferredSyntaxAllowed(Boolean.valueOf(att));
			if ((att =
				attributes.get("trimDirectiveWhitespaces"))
			    != null)
			    context.setTrimDirectiveWhitespaces(
				    Boolean.valueOf(att));

			// 检查pageEncoding
			String encoding = attributes.get("pageEncoding");
			// A pageEncoding that disagrees with the encoding detected from the file's bytes is an
			// error; with no detected encoding nothing is checked.
			if (encoding != null) {
			    if (defaultEncoding != null &&
				    !isSameEncoding(encoding, defaultEncoding)) {
				log.error(location, "ERR_DIFFERENT_ENCODING",
					encoding, defaultEncoding);
			    }
			}
		    }
		}
	    } else if (localName.equals("declaration") ||
		    localName.equals("expression") ||
		    localName.equals("expr") ||
		    localName.equals("scriptlet")) {
		// 设置特殊结点以收集脚本元素中的文本
		body = new NoBodyNode(tag, body, true);
                // 记录结点所在位置，以便在log中报告
                body.setLocation(location);
	    } else {
		// 其它JSP标准动作
		body = treeMaker.processTag(body, tag,
			"http://java.sun.com/JSP/Page", 
			attributes, location);

		// Namespace declarations on jsp:root are copied to the root node.
		if (body.isType(Node.JSP_ROOT)) {
		    // 将名字空间添加到根结点
		    for (Map.Entry<String, String> e
			    : namespaces.entrySet()) {
			Node.Root root = treeMaker.getRootNode();
			root.addNamespace(e.getKey(), e.getValue());
		    }
		}
	    }
	} else if (treeMaker.acceptTag(tag, namespaceURI, location)) {
	    // 定制动作
	    body = treeMaker.processTag(body, tag,
		    namespaceURI, attributes, location);

	    // A tagdependent custom action starts tag-dependent mode; the assertion requires that no
	    // tag-dependent body or attribute is already open, since only one of each is tracked.
	    if (body instanceof Node.Tag) {
		String bodySpec =
		    ((Node.Tag) body).getTagInfo().getBodyContent();

		if ("tagdependent".equalsIgnoreCase(bodySpec)) {
		    assert tagdepBody == null && tagdepAttr == null;
		    tagdepBody = body;
		}
	    }
	} else {
	    // 他们全是模板数据
	    // 重构XML，把属性全部还原成模板数据
	    body = treeMaker.processDocumentTemplate(body, tag,
		    attributes, namespaces, location);
	}
    }

    /**
     * A missing or absolute file attribute is logged and nothing is included.
     */
    private void parseIncludeDirective(Node body, Map<String, String> atts,
                                       Location location) {
	String file = atts.get("file");

	if (file == null) {
	    log.error(location, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE",
                      "file", "include");
	    return;
	}

	if (FileUtil.isAbsoluteURI(file)) {
	    log.error(location, "JSP_INCLUDE_FILE_NOT_RELATIVE");
	    return;
	}

	// A relative path is resolved against the directory of the current file: with currentFile
	// /a/b.jspx, file c.jspx becomes /a/c.jspx before normalization.
	if (!file.startsWith("/")) {
            file = currentFile.substring(
                    0, currentFile.lastIndexOf('/') + 1) + file;
	}

	file = FileUtil.normalize(file);

	// 现在解析
	try {
	    URL resource = context.getResource(file);

	    if (resource == null) {
		log.error(location, "JSP_INCLUDE_FILE_NOT_FOUND", file);
	    } else {
                // The included file is parsed by its own parser into the shared template buffer,
                // so textBegin is moved to the buffer's new end to keep that text out of this
                // file's next text run.
                JspParser parser = JspParser.getJspParser(context);
		parser.parseInclude(treeMaker, body, resource, file);
                textBegin = textBuf.length();
                context.addDependency(file);
	    }
	} catch (IOException ex) {
	    log.rawError(location, ex.getMessage());
	}
    }

    public void endElement(String namespaceURI, String localName, String tag)
        throws SAXException {

        Location location = location();

	// In a tagdependent body every closing element flushes its text and is validated; closing the
	// tagdependent action itself ends that mode.
	if (isTagDependentContent()) {
	    processText(body, location);
	    treeMaker.validateTag(body);

	    if (body == tagdepBody) {
		tagdepBody = null;
	    }
	} else if (body == tagdepAttr) {
	    // 定制动作体的属性
	    processText(body, location);
	    treeMaker.validateTag(body);
	    tagdepAttr = null;
	} else if (namespaceURI.equals("http://java.sun.com/JSP/Page")) {
	    // For scripting elements all text collected since textBegin is the code; it goes to the
	    // parent of the NoBodyNode with the start tag's location and is then cut from the buffer,
	    // so it never becomes template text.
	    if (localName.equals("declaration")) {
		assert (body instanceof NoBodyNode);
		treeMaker.processDeclaration(
                    body.getParent(),
                    textBuf.getString(textBegin),                                       
                    body.getLocation());
		textBuf.setLength(textBegin);
	    } else if (localName.equals("expression") ||
		    localName.equals("expr")) {
		assert (body instanceof NoBodyNode);
		treeMaker.processExpression(
                    body.getParent(),
                    textBuf.getString(textBegin),                                       
                    body.getLocation());
		textBuf.setLength(textBegin);
	    } else if (localName.equals("scriptlet")) {
		assert (body instanceof NoBodyNode);
		treeMaker.processScriptlet(
                    body.getParent(),
                    textBuf.getString(textBegin),                                       
                    body.getLocation());
		textBuf.setLength(textBegin);
	    } else {
		processText(body, location);

		// Directives were already handled at their start tag, so only real action nodes are
		// validated.
		if (!(body instanceof NoBodyNode)) {
		    treeMaker.validateTag(body);
		}
	    }
	} else {
	    // 定制动作
	    processText(body, location);
	    treeMaker.validateTag(body);
	}

	// Pops back to the parent of the node pushed by the matching startElement.
	body = body.getParent();
    }

    /**
     * Character data piles up in the shared buffer and is only turned into nodes when the next
     * element starts or ends.
     */
    public void characters(char[] ch, int start, int length) {
	textBuf.append(ch, start, length);
    }

    /**
     * Processing instructions are kept as literal text; target xml-stylesheet with data href=a is
     * appended as <?xml-stylesheet href=a?>.
     */
    public void processingInstruction(String target, String data) {
	textBuf.append("<?").append(target);

	if (data != null)
	    textBuf.append(" ").append(data);

	textBuf.append("?>");
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    // ErrorHandler接口
    public void warning(SAXParseException ex) {
	log.rawWarning(location(), ex.getMessage());
    }

    public void error(SAXParseException ex) {
	log.rawError(location(), ex.getMessage());
    }

    /**
     * Fatal errors are only logged here, with the current location, like ordinary errors.
     */
    public void fatalError(SAXParseException ex) throws SAXException {
	log.rawError(location(), ex.getMessage());
    }

    ////////////////////////////////////////////////
    // 内部方法
    ////////////////////////////////////////////////

    /**
     * 判断当前是否处于tagdependent定制动作的主体中
     * （且不在其<jsp:attribute>内）。
     */
    private boolean isTagDependentContent() {
	return tagdepBody != null && tagdepAttr == null;
    }

    /**
     * Turns buffer text from textBegin to the end into children of body, or discards it.
     */
    private void processText(Node body, Location location) {
        // 检查文本元素是否空
	if (textBuf.length() == textBegin)
	    // 忽略空元素
	    return;

	boolean white = true;
	for (int i = textBegin; i < textBuf.length(); i++) {
	    if (!Character.isWhitespace(textBuf.charAt(i))) {
		white = false;
		break;
	    }
	}

	// 考虑特殊情况
	if (body instanceof NoBodyNode) {
	    // Inside a directive text is always discarded, with an error unless it is only whitespace.
	    if (!((NoBodyNode) body).allowText) {
                // 指令中不允许有非空白符文本
                if (!white)
                    log.error(location, "JSP_TEXT_NOT_ALLOWED");
                
                textBuf.setLength(textBegin);
                return;
	    }
	}

	// Whitespace-only runs are dropped except inside jsp:text or a tagdependent body, where they
	// are kept as written.
	if (white && !body.isType(Node.JSP_TEXT) &&
		!isTagDependentContent()) {
	    // 纯空白符文本被忽略
	    textBuf.setLength(textBegin);
	    return;
	}

	// With EL ignored or in a tagdependent body, the whole run becomes one template text node and
	// ${...} stays literal.
	if (context.isELIgnored() || isTagDependentContent()) {
	    // 如果设置了忽略EL或应用于定制动作主体等等情况，我们就
            // 不处理EL
            treeMaker.processTemplateText(body, textBegin, textBuf.length(),
                                          location);
	    textBegin = textBuf.length();
	} else {
	    // 处理EL表达式
	    processELInTemplateText(body, location);
	}
    }

    /**
     * 在模板数据里处理EL表达式.
     */
    private void processELInTemplateText(Node body, Location location) {
	// Scans with a small state machine: 120 is plain text, 36 follows a $, 35 follows a #, and 113
	// follows a backslash. Text before each ${ is emitted as a template node and the expression
	// itself is emitted by parseEL.
	char[] text = textBuf.getValue();
	int pos = textBegin;
	int state = 120;

	while (pos < textBuf.length()) {
	    char c = text[pos];

	    switch (state) {
	    // After a backslash, a following $ or # causes the backslash to be deleted from the buffer
	    // without advancing pos; any other character is stepped over and the backslash stays.
	    case 113:
		if (c == '$' || c == '#') {
		    textBuf.deleteCharAt(pos - 1);
		} else {
		    pos++;
		}

		state = 120;
		break;

	    case 120:
		if (c == '$') {
		    state = 36;
		} else if (c == '#') {
		    state = 35;
		} else if (c == '\\') {
		    state = 113;
		} else {
		    state = 120;
		}

		pos++;
		break;

	    case 36:
		// With text a${x}b and textBegin 0, the $ is at 1 and the { at 2; pos steps back to 1, a
		// is emitted as template text, parseEL returns 5, and delete(1, 5) removes ${x} from the
		// buffer.
		if (c == '{') {
                    // 回到起始$的位置
                    pos--;
		    treeMaker.processTemplateText(
                        body, textBegin, pos, location);
		    textBegin = pos;
		    int end = parseEL(body, text, pos, textBuf.length(), false,
			    location);
		    textBuf.delete(pos, end);
		    state = 120;
		} else {
		    if (c == '$') {
			state = 36;
		    } else if (c == '#') {
			state = 35;
		    } else if (c == '\\') {
			state = 113;
		    } else {
			state = 120;
		    }

		    pos++;
		}

		break;

	    case 35:
		// #{ is passed to parseEL as a literal, only to find its end and report it when deferred
		// syntax is not allowed; nothing is deleted, so it stays in the template text emitted at
		// the end.
		if (c == '{') {
		    pos = parseEL(body, text, pos - 1, textBuf.length(), true,
			    location);
		    state = 120;
		} else {
		    if (c == '$') {
			state = 36;
		    } else if (c == '#') {
			state = 35;
		    } else if (c == '\\') {
			state = 113;
		    } else {
			state = 120;
		    }

		    pos++;
		}

		break;

            default:
                assert (false);
                pos++;
                break;
            }
	}

	// Text after the last expression is emitted as one template node.
	treeMaker.processTemplateText(body, textBegin, textBuf.length(),
                                      location);
	textBegin = textBuf.length();
    }

    /**
     * 解析EL表达式的处理.
     *
     * @param begin 表达式起始字符的位置
     * @param end 最后字符
     * @return 跳过的下一个字符位置
     */
    private int parseEL(Node body, char[] text, int begin, int end,
                        boolean asLiteral, Location location) {
	// Tracks quotes so a } inside a string does not end the expression: for ${'}'} the first }
	// lies inside single quotes and the expression ends at the second.
	char quote = 0;
	StringBuffer buf = asLiteral ? null : new StringBuffer();

	for (int pos = begin; pos < end; pos++) {
	    char c = text[pos];

	    switch (c) {
	    case '"':
		if (quote == 0)
		    quote = '"';
		else if (quote == '"')
		    quote = 0;

		break;

	    case '\'':
		if (quote == 0)
		    quote = '\'';
		else if (quote == '\'')
		    quote = 0;

		break;

	    // On the closing brace the collected text, including the leading ${ and this brace, goes
	    // to processEL, and the index just past the brace is returned.
	    case '}':
		if (quote == 0) {
		    if (asLiteral) {
                        if (!context.deferredSyntaxAllowed())
                            log.error(location, "JSP_DEFERRED_SYNTAX_NOT_ALLOWED");
                    } else {
			buf.append('}');
			treeMaker.processEL(body, buf.toString(), location);
		    }

		    return pos + 1;
		}

		break;
	    }

	    if (!asLiteral)
		buf.append(c);
	}

	// 未找到结束花括号
	log.error(location, "JSP_EL_NOT_END");
	// Without a closing brace an error is logged and scanning resumes one character past begin.
	return begin + 1;
    }

    ////////////////////////////////////////////////////////////////
    // 确定页面编码
    ////////////////////////////////////////////////////////////////

    private String findPageEncoding(URL resource, String defaultEncoding)
            throws ParseException {
        // Reads up to the look-ahead size of leading bytes, or as many as available() reports when
        // the size is below 1; an unreadable resource gives a null encoding.
        int lookAHeadSize = context.getLookAHeadSize();
	byte buf[];
	int len;
	try {
            InputStream stream = resource.openStream();

            if (lookAHeadSize < 1)
                lookAHeadSize = stream.available();

	    buf = new byte[lookAHeadSize];
	    len = stream.read(buf);
	    stream.close();
        } catch (IOException ex) {
            return null;
        }

	// determine the page encoding in buf. We use the
	// XML rules.
        String xmlEncoding;

	try {
	    xmlEncoding = readXmlEncoding(buf, len);
        } catch (IOException ex) {
            return null;
        }

	// No declared encoding gives the default, no default gives the declared one, and two that
	// match give the default; a mismatch is logged and aborts with a ParseException.
	if (xmlEncoding == null) {
	    // Use the default encoding
	    return defaultEncoding;
        }

        if (defaultEncoding == null) {
            return xmlEncoding;
        }

	if (isSameEncoding(defaultEncoding, xmlEncoding)) {
	    return defaultEncoding;
	} else {
	    log.error(null, "ERR_DIFFERENT_ENCODING", xmlEncoding,
		    defaultEncoding);
	    throw new ParseException(Resources._T("ERR_COMPILE_ERROR"),
                                     log.getLoggedMessages());
	}
    }

    /**
     * Null is read as ISO-8859-1, and byte-order variants of UTF-16 and UTF-32 map to their
     * generic names, so UTF-16LE and UTF-16BE both match UTF-16.
     */
    private String encodingForRead(String encoding) {

	if (encoding == null)
	    return "ISO-8859-1";

	// Map byte-order specific encodings to their generic names
	if (encoding.equalsIgnoreCase("UTF-16BE")) {
	    return "UTF-16";
	} else if (encoding.equalsIgnoreCase("UTF-16LE")) {
	    return "UTF-16";
	} else if (encoding.equalsIgnoreCase("UTF-32BE")) {
	    return "UTF-32";
	} else if (encoding.equalsIgnoreCase("UTF-32LE")) {
	    return "UTF-32";
	} else {
	    return encoding;
        }
    }

    /**
     * 检查是否相同编码.
     *
     * <P>这里我们检查编码只是是否相同，我们不比较能否在它们直接
     * 完成相互转换。</P>
     */
    private boolean isSameEncoding(String enc1, String enc2) {
	enc1 = encodingForRead(enc1);
	enc2 = encodingForRead(enc2);

	if (enc1.equalsIgnoreCase(enc2))
	    return true;

	// Names that differ as text still match when one is an alias of the other's charset, checked
	// in both directions; a name Charset does not know makes the pair different.
	try {
	    Charset cs = Charset.forName(enc1);
	    Iterator<String> enc1Iterator = cs.aliases().iterator();

	    while (enc1Iterator.hasNext()) {
		String alias = enc1Iterator.next();
		if (alias.equalsIgnoreCase(enc2))
		    return true;
	    }

	    cs = Charset.forName(enc2);
	    Iterator<String> enc2Iterator = cs.aliases().iterator();

	    while (enc2Iterator.hasNext()) {
		String otherAlias = enc2Iterator.next();
		if (otherAlias.equalsIgnoreCase(enc1))
		    return true;
	    }

	    return false;
	} catch (Exception ex) {
	    return false;
	}
    }


    /**
     * Fewer than four bytes, including a failed read returning -1, give null. The first four bytes
     * are matched against fixed patterns: a byte-order mark returns its encoding at once without
     * reading a declaration, while the start of a declaration is decoded in the encoding named for
     * its pattern and its encoding attribute read. Unmatched bytes give null, so the default is
     * used.
     */
    private String readXmlEncoding(byte[] buf, int len) throws IOException {
	if (len < 4)
	    return null;

	int b1 = buf[0] & 0xFF;
	int b2 = buf[1] & 0xFF;
	int b3 = buf[2] & 0xFF;
	int b4 = buf[3] & 0xFF;

	switch (b1) {
	case 0x00:
	    if (b2 == 0x3C && b3 == 0x00 && b4 == 0x3F) {
		return parseXmlDecl(buf, len, "UTF-16BE");
	    } else if (b2 == 0x00 && b3 == 0xFE && b4 == 0xFF) {
		// BOM
		return "UTF-32BE";
	    }

	    break;

	case 0x3C:
	    if (b2 == 0x00 && b3 == 0x3F && b4 == 0x00) {
		return parseXmlDecl(buf, len, "UTF-16LE");
	    } else if (b2 == 0x3F && b3 == 0x78 && b4 == 0x6D) {
		return parseXmlDecl(buf, len, "ISO-8859-1");
	    }

	    break;

	case 0x4C:
	    if (b2 == 0x6F && b3 == 0xA7 && b4 == 0x94) {
		return parseXmlDecl(buf, len, "IBM037");
	    }

	    break;

	case 0xEF:
	    if (b2 == 0xBB && b3 == 0xBF) {
		// BOM
		return "UTF-8";
	    }

	    break;

	case 0xFE:
	    if (b2 == 0xFF) {
		// BOM
		return "UTF-16BE";
	    }

	    break;

	case 0xFF:
	    if (b2 == 0xFE) {
		if (b3 == 0x00 && b4 == 0x00) {
		    // BOM
		    return "UTF-32LE";
		} else {
		    // BOM
		    return "UTF-16LE";
		}
	    }

	    break;

	default:
	    return null;
	}

	return null;
    }

    /**
     * 解析XML声明.
     */
    private String parseXmlDecl(byte[] buf, int len, String encoding)
	    throws IOException {
	// Needs the text to begin with <?xml, then reads name=value pairs with letter-only names and
	// values in either quote. For <?xml version="1.0" encoding="UTF-8"?> it passes version and
	// returns UTF-8 at the closing quote; a declaration without encoding reaches ?, which state 0
	// rejects, giving null.
	ByteArrayInputStream bis = new ByteArrayInputStream(buf, 0, len);
	Reader in = new InputStreamReader(bis, encodingForRead(encoding));

	if (in.read() != '<')
	    return null;

	if (in.read() != '?')
	    return null;

	if (in.read() != 'x')
	    return null;

	if (in.read() != 'm')
	    return null;

	if (in.read() != 'l')
	    return null;

	// State 0 needs whitespace after <?xml or a value, 1 skips whitespace before a name, 2 reads
	// the name, 3 waits for =, 4 waits for the opening quote, and 5 reads the value up to the same
	// quote.
	int state = 0;
	StringBuffer sbuf = new StringBuffer();
	String key = null;
	int c, quote = 0;

	while ((c = in.read()) != -1) {
	    switch (state) {
	    case 0:
		if (Character.isWhitespace((char) c)) {
		    state = 1;
                } else {
		    return null;
                }

		break;

	    case 1:
		if (Character.isWhitespace((char) c)) {
		    // ignore such whitespaces
		} else if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
		    sbuf.setLength(0);
		    sbuf.append((char) c);
		    state = 2;
		} else {
		    return null;
                }

		break;

	    case 2:
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
		    sbuf.append((char) c);
                } else if (c == '=') {
		    key = sbuf.toString();
		    state = 4;
                } else if (Character.isWhitespace((char) c)) {
		    key = sbuf.toString();
		    state = 3;
                } else {
		    return null;
                }

		break;

	    case 3:
		if (c == '=')
		    state = 4;
		else if (Character.isWhitespace((char) c)) {
		    // ignore
                } else {
                    return null;
                }

		break;

	    case 4:
		if (Character.isWhitespace((char) c)) {
		    // ignore such characters
		} else if (c == '"' || c == '\'') {
		    quote = c;
		    sbuf.setLength(0);
		    state = 5;
                } else {
		    return null;
                }

		break;

	    case 5:
		if (c == quote) {
		    if ("encoding".equals(key))
			return sbuf.toString();

		    state = 0;
		} else {
		    sbuf.append((char) c);
		}

		break;
            }
	}

	return null;
    }
}
