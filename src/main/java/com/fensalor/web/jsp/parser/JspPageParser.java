/*
 * Parses a JSP page, or a file pulled in by a static include, written in standard syntax into the
 * node tree held by a TreeMaker. Before any character is read, findPageEncoding scans a byte
 * prefix of the file for a byte-order mark and for a pageEncoding or contentType charset.
 * openReader then opens a LineNumberReader in that encoding. The private parse method walks the
 * characters with a state machine: it gathers template text into the shared CharBuffer and passes
 * directives, scripting elements, EL and tags to helper readers, recursing into tag bodies. All
 * readers share the fields in and nextChar, and the top-level parse then fills page defaults from
 * the JSP property group.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.web.container.JspPropertyGroupMapper;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements the standard-syntax parser; the reader, the current file name and the current
 * character live in fields, set by openReader and cleared in the finally blocks of parse and
 * parseInclude, so location returns null whenever no file is open.
 */
class JspPageParser implements JspParserImpl {
    /**
     * Used by encodingForRead when no encoding is known, and by parse as the charset appended to
     * contentType in strict mode.
     */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    private JspCompilationContext context;
    /**
     * Receives every node this parser creates; its root node is the target of a top-level parse
     * and its inner node the target of an included file.
     */
    private TreeMaker treeMaker;
    private Log log;
    /**
     * Template text of every section is appended here and passed to the tree maker only as a start
     * and end offset pair; processTemplateText truncates it back to the start offset to discard an
     * all-whitespace section.
     */
    private CharBuffer textBuf;

    // True if the parser has parsed a scriptlet
    private boolean parsedScriptlet = false;

    private LineNumberReader in;    // input stream being parsed
    private String currentFile;     // file being parsed
	/**
	 * Helpers expect this to hold the current unconsumed character on entry; the main loop in
	 * parse overwrites it with a fresh read unless a character was pushed back into lookahead.
	 */
	private char  nextChar;         // next char to be consumed

    /**
     * XML-style directives are tags with this prefix, so a tag named jsp:directive.page yields the
     * directive name page.
     */
    private static final String JSP_DIRECTIVE = "jsp:directive.";

    /**
     * Only the text buffer and the log are taken from the context here; no input is opened until
     * parse or parseInclude calls openReader.
     */
    JspPageParser(JspCompilationContext ctxt, TreeMaker treeMaker) {
        this.context = ctxt;
        this.treeMaker = treeMaker;
		this.textBuf = ctxt.getTemplateText();
        this.log = ctxt.getLog();
    }

    /**
     * Parses a top-level file into the root node and then sets its contentType and buffer
     * attributes. Property-group defaults apply only where no directive set the attribute. For
     * pages, not tag files, the page encoding is then appended as a charset unless contentType
     * already holds one. For example, no contentType and encoding UTF-8 gives
     * text/html;charset=UTF-8, while text/html; charset=UTF-16 is kept unchanged.
     */
    @Override
    public void parse(URL url, String currentFile) throws IOException {
        Node.Root root = treeMaker.getRootNode();
        // Returns null when the file cannot be read or names no encoding, so the context default
        // is used to decode it.
        String encoding = findPageEncoding(url, context.getDefaultEncoding());
        if (encoding == null) {
            encoding = context.getDefaultEncoding();
        }

		// The finally block closes the reader even when a ParseException from readNoEOF ends the
		// parse. An unsupported encoding is logged and returns before the property-group defaults
		// are applied.
		try {
		    openReader(url, currentFile, encoding);
            // Taken after openReader, because location returns null while no reader is open.
            root.setLocation(location());
			parse(root);
        } catch (UnsupportedEncodingException ex) {
            log.error(null, "ERR_UNSUPPORTED_ENCODING", encoding);
			return;
        } finally {
			if (in != null) {
			    in.close();
				in = null;
			}
        }
        // Assign contentType with default value from JspPropertyGroup
        // This value is used if not overriden by directives
        WebModule webModule = context.getWebModule();
        // A new mapper is filled from the web module's jsp-config on each call; map returns null
        // when no property group matches the page path, and both following blocks check for that.
        JspPropertyGroupMapper jspMapper = new JspPropertyGroupMapper();
        jspMapper.populate(webModule.getJspConfig().getJspPropertyGroups());
        JspPropertyGroup jspPropertyGroup = jspMapper.map(context.getPath());
        // The group's default only fills a contentType that no directive has set on the root.
        if (jspPropertyGroup != null && jspPropertyGroup.getDefaultContentType() != null) {
            String contentType = root.getAttribute("contentType");
            if (contentType == null) {
                root.setAttribute("contentType", jspPropertyGroup.getDefaultContentType());
            }
        }
        // set Buffer Size
        if (jspPropertyGroup != null && jspPropertyGroup.getBuffer() != null) {
            // Same rule as for contentType: an explicit buffer attribute wins over the group's
            // buffer.
            String bufferSize = root.getAttribute("buffer");
            if (bufferSize == null) {
                root.setAttribute("buffer", jspPropertyGroup.getBuffer());
            }
        }
        // Tag files are left without a contentType; every page ends with one, text/html when
        // nothing else supplied it.
        if (!context.isTagFile()) {
            String contentType = root.getAttribute("contentType");
            if (contentType == null) {
                contentType = "text/html";
            }

            //Append the page encoding as charset unless contentType
            //already declares one.
            if (encoding == null && VMOptions.strict()) {
                // encoding can only be null here when the context default encoding was null.
                encoding = DEFAULT_ENCODING;
            }
            // The charset= test ignores case, so a contentType of text/html;CHARSET=UTF-8 is left
            // as it is.
            if (encoding != null && contentType.toLowerCase().indexOf("charset=") == -1) {
                contentType = contentType+";charset="+encoding;
            }
            root.setAttribute("contentType", contentType);
        }
    }

    /**
     * Parses a statically included file into the tree maker's inner node, with no contentType
     * handling afterwards. When the included file declares no encoding, the first ancestor of
     * srcNode with a pageEncoding, or with a charset inside its contentType, supplies one. Failing
     * that, the context default is used.
     */
    @Override
    public void parseInclude(URL url, String currentFile, Node srcNode)
            throws IOException {
        Node.Root innerRoot = treeMaker.getInnerNode();
        // The included file's own byte-order mark or pageEncoding takes precedence over anything
        // inherited from the including page.
        String encoding = findPageEncoding(url, context.getDefaultEncoding());
        if (encoding == null) {
            //When pageEncoding is not present in included page, temporary use
            //contentType from the file which includes the included page
			//if presents. Otherwise, use default encoding.
            Node node = srcNode;
            // Walks from srcNode up through getParent, stopping at the first node that yields an
            // encoding or when the parent is null.
            while (node != null && encoding == null) {
                encoding = node.getAttribute("pageEncoding");
		        if (encoding == null) {
                    String contentType = node.getAttribute("contentType");
                    if (contentType != null) {
                        int loc = contentType.toLowerCase().indexOf("charset");
                        if (loc != -1) {
                            String charset = contentType.substring(loc);
                            String pair[] = charset.split("=");
                            // Only a value with exactly one '=' counts. For text/html;
                            // charset=Shift_JIS the substring from charset splits into charset and
                            // Shift_JIS, giving Shift_JIS; a value without '=' is skipped and the
                            // walk goes on upward.
                            if (pair.length == 2) {
                                encoding = pair[1].trim();
                            }
                        }
                    }
                }
                node = node.getParent();
            }
        }
        if (encoding == null) {
            encoding = context.getDefaultEncoding();
        }
		// Same open, parse and close sequence as the top-level parse; an unsupported encoding is
		// logged and the include adds no nodes.
		try {
		    openReader(url, currentFile, encoding);
			parse(innerRoot);
		} catch (UnsupportedEncodingException ex) {
		    log.error(null, "ERR_UNSUPPORTED_ENCODING", encoding);
			return;
		} finally {
		    if (in != null) {
			    in.close();
				in = null;
			}
		}
    }

    /**
     * Reads characters until end of input, or until a close tag matching parentNode, adding text,
     * EL, scripting, directive and tag nodes to parentNode. States by their comments: 62 starts a
     * text section, 120 is inside text, 60 follows '<', 92 follows "<\", 113 follows a backslash
     * in text, 36 and 35 follow '$' and '#', 47 follows "</", 84 reads a tag name, 37 follows
     * "<%", and 45 follows "<%-".
     */
    private void parse(final Node parentNode) throws IOException {
		// State 62 marks the start of a new template text section.
		int state = 62;
		// Set when the name being read in state 84 began after "</", so a finished name is treated
		// as a close tag.
		boolean closeTag = false;
        CharBuffer textBuf = this.textBuf;
        // Holds the tag name being read in state 84; in a close tag, whitespace before the '>' is
        // collected here too.
        StringBuffer tagBuf = new StringBuffer();
        // Buffer offset where the current text section began, and the location of its first
        // character; both are reset in state 62.
        int textBegin = 0;
        Location textlocation = null;

		// One-element array for in.read, whose result is -1 only at end of input.
		char[] onebuf = new char[1];
        // A character pushed back so that state 120 handles it on the next iteration without a
        // read; -1 means none. For "<1", '<' is written as text and '1' is pushed back.
        int lookahead = -1;

		while (true) {  // read a char from stream
  			if (lookahead != -1) {
    			// consume one locally buffered char
    			int c = lookahead;
    			lookahead = -1;
    			nextChar = (char) c;
  			} else {        // read a char from the stream
    			int c;

    			// At end of input, pending text is flushed only in state 120; after that the parse
    			// of this parent ends.
    			if ((c = in.read(onebuf)) == -1) {
                    if (state == 120) {
                    	processTemplateText(parentNode, textBegin, textlocation);
		            }
      	            // End of input is expected only while parsing the tree maker's inner node; for
      	            // any other parent the error names that parent's tag and start location.
      	            if (parentNode != treeMaker.getInnerNode()) {
      		        	log.error(location(), "JSP_NO_CLOSS_TAG",
                        	parentNode.getTagName(), parentNode.getLocation());
                    }
			        return;
    			} else {
      	            nextChar = onebuf[0];
    			}
  			}

  			switch (state) {
    			// Has no break, so it falls into case 120 and the same character is handled as the
    			// first character of the new section.
    			case 62:    // start of template text
				{
                    // Stores where the section starts so that processTemplateText can pass exactly
                    // this section to the tree maker.
                    textBegin = textBuf.length();
                    textlocation = location();
					state = 120;
				}
          		case 120:
              	{
            	    // '<' always starts markup. When EL is ignored, '$', '#' and '\' are plain
            	    // text, so neither "${" nor "\$" is treated specially.
            	    if (nextChar == '<') {
        	        	state = 60;
                   	} else if (context.isELIgnored()) {
                    	textBuf.append(nextChar);
                  	} else if (nextChar == '$') {
                      	state = 36;
                  	} else if (nextChar == '#') {
                      	state = 35;
                  	} else if (nextChar == '\\') {
                      	state = 113;
                  	} else {
                      	textBuf.append(nextChar);
                  	}
              	}
              	break;
          		// "<%" starts scripting or a directive, "</" a close tag, "<\" an escape, and a
          		// letter, ':' or '_' a start tag name. After any other character, '<' is plain
          		// text and that character is pushed back.
          		case 60:    // <
              	{
            	    closeTag = false;
            	    switch (nextChar) {
                    	case '%':
                        	state = 37;
                        	break;
                    	case '/':
                        	state = 47;
                        	break;
                    	case '\\':
                        	state = 92;
                        	break;
                    	default:
                     		if (Character.isLetter(nextChar)) {
                  				tagBuf.setLength(0);
		                  		tagBuf.append(nextChar);
        		                state = 84;
                     		} else if (nextChar == ':' || nextChar == '_') {
                  				tagBuf.setLength(0);
		                  		tagBuf.append(nextChar);
        		                state = 84;
                    		} else {
                    			textBuf.append('<');
                    			lookahead = nextChar;
            		            state = 120;
                     		}
                    }
              	}
              	break;
			// "<\%" becomes a literal "<%" in the text. Otherwise both '<' and '\' are kept, so
			// "<\x" gives "<\" and 'x' is handled again.
			case 92: // \ after <
            	{
                    textBuf.append('<');
                    if (nextChar == '%') {
                    	textBuf.append('%');
                    	state = 120;
                    } else {
                    	textBuf.append('\\');
                    	lookahead = nextChar;
		                state = 120;
                    }
                }
    			break;
            // "\$" and "\#" become a literal '$' or '#', which stops them from starting EL. Any
            // other backslash stays and the next character is handled again.
            case 113: // \ after text
                {
                    if ((nextChar == '$') || (nextChar == '#')) {
                        textBuf.append(nextChar);
                        state = 120;
                    } else {
                        textBuf.append('\\');
                        lookahead = nextChar;
                        state = 120;
                    }
                }
                break;
            // "${" flushes the text before it as its own node, then parseEL adds an EL node; state
            // 62 opens a new text section after the '}'.
            case 36:    // $ in template text
                {
                    if (nextChar == '{') {
                        processTemplateText(parentNode, textBegin, textlocation);
                        // Advances past '{', because parseEL starts with the first character of
                        // the expression body in nextChar.
                        nextChar = readNoEOF();
                        parseEL(parentNode, false);
                        state = 62;
                    } else {
                        textBuf.append('$');
                        lookahead = nextChar;
                        state = 120;
                    }
                }
                break;
            // "#{...}" is copied into the template text by parseEL and does not become a node, so
            // the current text section is not flushed and continues in state 120.
            case 35:    // # in template text
                {
                    if (nextChar == '{') {
                        nextChar = readNoEOF();
                        parseEL(parentNode, true);
                        state = 120;
                    } else {
                        textBuf.append('#');
                        lookahead = nextChar;
                        state = 120;
                    }
                }
                break;
          	// A close tag name must start like a start tag name; otherwise "</" is kept as text
          	// and the character is handled again.
          	case 47:    //  / after <
            	{
                    if (Character.isLetter(nextChar) || nextChar == ':' || nextChar == '_') {
                        closeTag = true;
	                    tagBuf.setLength(0);
		                tagBuf.append(nextChar);
                        state = 84;
                    } else {
                    	textBuf.append("</");
                    	lookahead = nextChar;
		                state = 120;
                    }
                }
                break;
          	// Tag names take letters, digits, '.', '-', '_' and ':'. The first other character
          	// ends the name and is left in nextChar for parseTag or parseCloseTag.
          	case 84:    // Identifiers for tag names, etc.
              	{
                    if (Character.isLetterOrDigit(nextChar) || nextChar == '.'
                       || nextChar == '-' || nextChar == '_' || nextChar == ':') {
                      tagBuf.append(nextChar);
                  	} else {
                    	String tag = tagBuf.toString();
                    	// A name the tree maker rejects is written back to the text as it was
                    	// read, for example "<b" or "</b". The terminating character is pushed
                    	// back, and continue skips the move to state 62 so the text section goes
                    	// on.
                    	if (!treeMaker.acceptTag(tag, null, location())) {
                    		textBuf.append('<');
                    		if (closeTag) {
                    			textBuf.append('/');
                    		}
                    		textBuf.append(tag);
                    		lookahead = nextChar;
		                    state = 120;
		                  	continue;
                       	}
                    	// Whitespace before the '>' of a close tag is appended to the name and
                    	// trimmed away before matching, so "</x  >" closes x.
                    	if (closeTag) {
                        	if (nextChar == ' ' || nextChar == '\t'
                        		|| nextChar == '\r' || nextChar == '\n') {
                        		tagBuf.append(nextChar);
		                        continue;
                        	}
		                    processTemplateText(parentNode, textBegin, textlocation);
		                    //Close current node
		                    if (parseCloseTag(tag.trim(), parentNode)) {
		                        // parseCloseTag returns true only when the name matches
		                        // parentNode, which ends this level of recursion; on a mismatch an
		                        // error is logged and parsing goes on inside the same parent.
		                        return; //end tag reached
                        	}
                    	}  else  {
                          	//Add non-empty template text to current node
                          	processTemplateText(parentNode, textBegin, textlocation);
                        	//Add new start node
		                    parseTag(tag, parentNode);
                    	}
                    	// parseCloseTag or parseTag leaves nextChar on the last character of the
                    	// element, so the next read starts a new text section.
                    	state = 62;
                  	}
                }
                break;
              	// Text before "<%" is flushed except when a '-' follows, because "<%--" is a
              	// comment that does not split the surrounding text section; state 45 flushes if it
              	// turns out to be a scriptlet.
              	case 37:    // % after <
            	{
	                // For every other character the text section ends here, before the element is
	                // parsed.
	                if (nextChar != '-') {
    	                //Add non-empty template text to current node
        	            processTemplateText(parentNode, textBegin, textlocation);
	                }
            	    switch (nextChar) {
                    	case '!':
                    	{
                        	// The '!', '@' and '=' markers are skipped so that the body readers
                        	// start on the first character after them.
                        	nextChar = readNoEOF();
                        	parseDeclaration(parentNode, false, "%>");
                        	state = 62;
                    	}
                    	break;
                    	case '@':
                    	{
                        	nextChar = readNoEOF();
                        	parseDirective(parentNode, null, false);
                        	state = 62;
                    	}
                    	break;
                    	case '=':
                    	{
                        	nextChar = readNoEOF();
                        	parseExpression(parentNode, false, "%>");
                        	state = 62;
                    	}
                    	break;
                    	case '-':
		            	state = 45;
                    	break;
                    	// A plain "<%" starts a scriptlet whose first body character is already in
                    	// nextChar, so nothing is skipped.
                    	default:
                    	{
                        	//Add new scriptlet to current node
                        	parseScriptlet(parentNode, false, "%>");
	                        state = 62;
                    	}
                    }
                }
                break;
			// A second '-' makes a comment, which is read up to "--%>" and discarded. Any other
			// character means "<%-" opened a scriptlet whose leading '-' was already consumed.
			case 45:   // - after %
			{
	            if (nextChar == '-') { //is the second '-'
        			// Matching starts on the character after "<%--", so "<%----%>" is a complete
        			// empty comment.
        			nextChar = readNoEOF();
        			readToMatch("--%>", true);
                    state = 120;
	            } else {   //is scriptlet
                    processTemplateText(parentNode, textBegin, textlocation);
                    // parseScriptlet reads the body from the current character, and the consumed
                    // '-' is restored in front: "<%-x++%>" gives the script -x++.
                    Node.Scriptlet scriptlet = (Node.Scriptlet)
                    parseScriptlet(parentNode, false, "%>");
                    scriptlet.setScript("-" + scriptlet.getScript());
		            state = 62;
                }
            }
            break;
       }
	}
  }

    /**
     * With trimDirectiveWhitespaces on, a section that is empty or only whitespace is dropped by
     * cutting the buffer back to textBegin. Any other section, spanning textBegin up to the
     * buffer's current length, goes to the tree maker.
     */
    private void processTemplateText(Node parentNode, 
                                    int textBegin, Location textlocation) {
        if (context.trimDirectiveWhitespaces()) {
            boolean white = true;
            for (int i = textBegin; i < textBuf.length(); i++) {
                if (!Character.isWhitespace(textBuf.charAt(i))) {
                    white = false;
                    break;
                }
            }
            // Truncating reclaims the dropped characters, so the next section starts at the same
            // offset.
            if (white) {
                textBuf.setLength(textBegin);
                return;
			}
        }
        treeMaker.processTemplateText(parentNode, textBegin, textBuf.length(), textlocation);
	}

    /**
     * Handles both "<%@ name attrs %>", where name is null and read here, and "<jsp:directive.name
     * .../>", where parseTag passes the name. Page and tag directives change context flags
     * immediately, so they affect the rest of this parse. For example, isELIgnored="true" makes
     * later "${" plain text. Boolean.valueOf yields true only for "true" in any case.
     */
    private void parseDirective(Node parentNode, String name,
                                boolean isXmlStyle) throws IOException {
        //If name is not null, then the name has been parsed from "<jsp:directive.name"
        Location directiveStartloc = location();
        if (name == null) {
            // readToken skips leading whitespace and returns a run of Java identifier characters,
            // possibly empty, leaving nextChar on the first character after it.
            name = readToken(true);
        }
        boolean isPageDirective = name.equals("page");
        boolean isTagDirective = name.equals("tag");
        Map<String, String> table = new LinkedHashMap<String, String>();
        boolean endSlash = false;
        // An XML-style directive may close with "/>" right after its name; otherwise its
        // attributes are read with '>' or "/>" as the end.
        if (isXmlStyle) {
            if (nextChar == '/') {
                endSlash = true;
                nextChar = readNoEOF();
                if (nextChar != '>') {
                    log.error(directiveStartloc, "JSP_BAD_TAG_FORMAT");
                }
            } else if (nextChar != '>') {
                // Duplicate checking and import joining apply only to page and tag directives.
                endSlash = parseNameValuePairs(table, true, isPageDirective || isTagDirective);
            }
        } else {
            parseNameValuePairs(table, false, isPageDirective || isTagDirective);
        }

        if (isPageDirective || isTagDirective) {
            // Each flag is set only when its attribute is present, so a second directive without
            // the attribute keeps the earlier value.
            if (table.containsKey("isELIgnored")) {
                context.setELIgnored(Boolean.valueOf(table.get("isELIgnored")));
            }
            if (table.containsKey("deferredSyntaxAllowedAsLiteral")) {
                context.setDeferredSyntaxAllowed(Boolean.valueOf(table.get("deferredSyntaxAllowedAsLiteral")));
            }
            if (table.containsKey("trimDirectiveWhitespaces")) {
                context.setTrimDirectiveWhitespaces(Boolean.valueOf(table.get("trimDirectiveWhitespaces")));
            }
            if (table.containsKey("eliteKeywordsAllow")) {
                context.setEliteKeywordsAllow(Boolean.valueOf(table.get("eliteKeywordsAllow")));
            }
            // The language check runs only if a declaration, expression or scriptlet was parsed
            // before this directive, since only those set parsedScriptlet.
            if (table.containsKey("language") && parsedScriptlet) {
                if (!"java".equals(table.get("language"))) {
                    log.error(directiveStartloc, "JSP_NON_JAVA_LANGUAGE");
                }
            }
        }

        // An include directive is replaced by the parsed content of the included file and gets no
        // directive node of its own.
        if ("include".equals(name)) {
            //Gets included file and parse it
            parseIncludeDirective(parentNode, table, directiveStartloc);
        } else {
            //Add new directive to current node
            treeMaker.processDirective(name, table, directiveStartloc);
        }
        // An XML directive that was not self-closed is followed by a body up to its close tag.
        // That body is parsed into a separate error node, not into parentNode, and any content in
        // it is reported.
        if (isXmlStyle && !endSlash) {
            //check if directive is empty.
            Node.Error tmpnode = new Node.Error(JSP_DIRECTIVE + name);
            tmpnode.setLocation(directiveStartloc);
            parse(tmpnode);
            if (!tmpnode.isDeepEmpty()) {
                log.error(directiveStartloc,
                    "JSP_DIRECTIVE_BODY_NOT_EMPTY");
            }
        }
    }

    /**
     * Resolves the file attribute against the directory of the current file, finds it through the
     * context, and parses it into parentNode with a new parser. A missing attribute, an absolute
     * URI or an unknown resource is logged and nothing is included.
     */
    private void parseIncludeDirective(Node parentNode, Map<String, String> attrs,
                                       Location startloc) throws IOException {
        String file = attrs.get("file");
        if (file == null) {
            log.error(startloc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE",
                      "file", "include");
            return;
        }
        // An absolute URI is rejected first, before any path resolution.
        if (FileUtil.isAbsoluteURI(file)) {
            // "file" attribute must always be relative URI
            log.error(startloc, "JSP_INCLUDE_FILE_NOT_RELATIVE");
            return;
        }

        //Resolve file against current file directory
        if (!file.startsWith("/")) {
            // For currentFile /a/b/page.jsp and file inc/h.jspf this yields /a/b/inc/h.jspf. A
            // currentFile without '/' gives lastIndexOf -1, and the file is left as given.
            int loc = currentFile.lastIndexOf('/');
            file = currentFile.substring(0, loc+1) + file;
        }
        file = FileUtil.normalize(file);

        // A null URL means the context has no resource at the normalized path.
        URL fileUrl = context.getResource(file);
        if (fileUrl == null) {
        	log.error(startloc, "JSP_INCLUDE_FILE_NOT_FOUND", file);
        	return;
        }

        //Parse included file
        JspParser includeParser = JspParser.getJspParser(context);
        // The included file's nodes go into the same tree maker under parentNode, not into a
        // separate tree.
        includeParser.parseInclude(treeMaker, parentNode, fileUrl, file);

        // 添加静态包含的文件作为依赖文件，
        // 如果静态包含文件被改变，原JSP文件也会被重新编译
        context.addDependency(file);
	}

    /**
     * Reads the declaration body up to endTag; readToMatch returns the text without the end tag
     * and leaves nextChar on its last character. Standard syntax also turns "%\>" into "%>".
     */
    private Node parseDeclaration(Node parentNode, boolean isXmlStyle, 
							      String endTag) throws IOException {
        //Mark that parser has parsed a scriptlet
        parsedScriptlet = true;
        Location startloc = location();
        // endTag is "%>" for standard syntax and "</jsp:declaration>" when called from parseTag.
        String text = readToMatch(endTag);
        if (!isXmlStyle) {
	        text = unescape(text); //Need to handle escape sequences
        }
        //Add new declaration to current node
        return treeMaker.processDeclaration(parentNode, text, startloc);
    }

    /**
     * Same steps as parseDeclaration, producing an expression node; parseTag passes
     * "</jsp:expression>" or "</jsp:expr>" as the end.
     */
    private Node parseExpression(Node parentNode, boolean isXmlStyle,
                                 String endTag) throws IOException {
        //Mark that parser has parsed a scriptlet
        parsedScriptlet = true;
        Location startloc = location();
        String text = readToMatch(endTag);
        if (!isXmlStyle) {
			text = unescape(text); //Need to handle escape sequences
        }
        //Add new expression to current node
        return treeMaker.processExpression(parentNode, text, startloc);
    }

	/**
	 * Same steps again for scriptlets. The result is returned so that state 45 can put back a
	 * consumed leading '-'.
	 */
	private Node parseScriptlet(Node parentNode, boolean isXmlStyle,
	                            String endTag) throws IOException {
        //Mark that parser has parsed a scriptlet
        parsedScriptlet = true;
		Location startloc = location();
        String text = readToMatch(endTag);
        if (!isXmlStyle) {
        	text = unescape(text); //Need to handle escape sequences
		}
		//Add new scriptlet to current node
		return treeMaker.processScriptlet(parentNode, text, startloc);
	}

    /**
     * Entered with nextChar on the first character after '{'. Reads up to the first '}' outside
     * single or double quotes. Quotes toggle only against the same kind, so ${a['}']} is read
     * whole. "${...}" becomes an EL node, while "#{...}" is appended to the template text. End of
     * input inside the expression raises ParseException through readNoEOF.
     */
    private void parseEL(Node parentNode, boolean deferredSyntax)
            throws IOException {
        char quoteChar = 0;
        Location startloc = location();
        // The deferred form needs no private buffer because its characters go straight into the
        // template text.
        StringBuffer elBuf = deferredSyntax ? null : new StringBuffer();
        
        if (deferredSyntax) {
            textBuf.append("#{");
        } else {
            elBuf.append("${");
        }

        while (true) {
            // A quote of the other kind inside a quoted string leaves quoteChar unchanged, so "'"
            // inside a double-quoted string does not end it.
            switch (nextChar) {
                case '\'':
                    if (quoteChar == 0) {
                        quoteChar = '\'';
                    } else if (quoteChar == '\'') {
                        quoteChar = 0;
                    }
                    break;
                case '\"':
                    if (quoteChar == 0) {
                        quoteChar = '\"';
                    } else if (quoteChar == '\"') {
                        quoteChar = 0;
                    }
                    break;
                // The closing '}' is appended before returning, and nextChar is left on it for the
                // main loop to overwrite.
                case '}':
                    if (quoteChar == 0) {
                        if (deferredSyntax) {
                            textBuf.append('}');
                            // Deferred syntax still goes into the text when it is not allowed;
                            // only the error is logged.
                            if (!context.deferredSyntaxAllowed()) {
                                log.error(startloc,
                                          "JSP_DEFERRED_SYNTAX_NOT_ALLOWED");
                            }
                        } else {
                            elBuf.append('}');
                            //Add new EL to current node
                            treeMaker.processEL(parentNode, elBuf.toString(), startloc);
                        }
                        return;
                    }
                    break;
            }
            if (deferredSyntax) {
                textBuf.append(nextChar);
            } else {
                elBuf.append(nextChar);
            }
            nextChar = readNoEOF();
        }
    }

	//Parses a start tag and its body, adding the created nodes to parentNode.
    private void parseTag(String tag, Node parentNode) throws IOException {
        // XML-style directives go to parseDirective with the part of the name after the prefix,
        // and nextChar is still on the character that ended the name.
        if (tag.startsWith(JSP_DIRECTIVE)) {
            parseDirective(parentNode, tag.substring(JSP_DIRECTIVE.length()), true);
            return;
        }

        // Recorded at the character that ended the tag name, which is where the tag's attributes
        // begin.
        Location startloc = location();
        Map<String, String> table = new LinkedHashMap<String, String>();
        boolean endSlash = false;
        // A '/' right after the name must be followed by '>'; otherwise attributes are parsed, and
        // "/>" at their end also sets endSlash.
        if (nextChar == '/') {
            endSlash = true;
            nextChar = readNoEOF();
            if (nextChar != '>') {
                log.error(startloc, "JSP_BAD_TAG_FORMAT");
            }
        } else if (nextChar != '>') {
            endSlash = parseNameValuePairs(table, true, false);
        }
        // The four scripting elements share one pattern: reading past '>', reporting any
        // attributes, and reading the body up to the literal end tag unless the element was
        // self-closed.
        if (tag.equals("jsp:declaration")) {
            //Consume '>' for starting a true XML element.
            nextChar = readNoEOF();
            // Attributes on these elements are parsed and reported, but they are not used.
            if (table.size() != 0) {
				log.error(startloc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!endSlash) {
                parseDeclaration(parentNode, true, "</jsp:declaration>");
            }
        } else if (tag.equals("jsp:expression")) {
            //Consume '>' for starting a true XML element.
            nextChar = readNoEOF();
            if (table.size() != 0) {
                log.error(startloc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!endSlash) {
                parseExpression(parentNode, true, "</jsp:expression>");
            }
        } else if (tag.equals("jsp:expr")) {
            //Consume '>' for starting a true XML element.
            nextChar = readNoEOF();
            if (table.size() != 0) {
                log.error(startloc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!endSlash) {
                parseExpression(parentNode, true, "</jsp:expr>");
            }
        } else if (tag.equals("jsp:scriptlet")) {
            //Consume '>' for starting a true XML element.
            nextChar = readNoEOF();
            if (table.size() != 0) {
                log.error(startloc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!endSlash) {
                parseScriptlet(parentNode, true, "</jsp:scriptlet>");
            }
        } else { // Other jsp elements
            // Other tags become nodes through the tree maker; the node's location is where
            // attribute parsing stopped, on the closing '>'.
            Node node = treeMaker.processTag(parentNode, tag, null, table, location());
            // A self-closed tag has no body, so it is validated at once.
            if (endSlash) {
                //Validate on start tag
                treeMaker.validateTag(node);
            } else {
                boolean tagdependent = false;
                // Only Node.Tag carries tag info, so any other node type always gets a parsed
                // body.
                if (node instanceof Node.Tag) {
                    String bodyType = ((Node.Tag)node).getTagInfo().getBodyContent();
                    tagdependent = "tagdependent".equalsIgnoreCase(bodyType);
                }
                // A tagdependent body is read raw up to the exact text "</name>", with no markup
                // or EL recognised, and stored as template text.
                if (tagdependent) {
                    // Consume '>' for reading passthrough body.
                    nextChar = readNoEOF();
                    // The close tag must match character for character, so "</name >" does not end
                    // the body.
                    readTextToMatch(node, "</"+node.getTagName()+">");
                    //Validate on end tag
                    treeMaker.validateTag(node);
                } else {
                    // The recursive parse returns when it meets this node's close tag, where
                    // parseCloseTag validates the node.
                    parse(node);
                }
            }
        }
    }

    /**
     * Returns true only when tag equals the name of node, the open element being parsed. A missing
     * '>' is logged but matching goes on. A close tag with no open element, because the parent is
     * null or the root, is reported and returns false, so the caller keeps parsing.
     */
    private boolean parseCloseTag(String tag, Node node) {
	if (nextChar != '>') {
            log.error(location(), "JSP_NO_GT_IN_CLOSE_TAG", tag);
        }

        // Checked before comparing names, because the root has no start tag for a close tag to
        // match.
        if (node == null || node.isType(Node.ROOT)) {
            log.error(location(), "JSP_NO_START_TAG", tag);
            return false;
        }

        // Close the tag
        if (tag.equals(node.getTagName())) {
            // Validation of a tag with a body happens here, when its end tag is reached.
            treeMaker.validateTag(node);
            return true;
        } else {
            log.error(location(), "JSP_CLOSE_TAG_NOT_MATCH", tag, node.getTagName());
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private String readToken(boolean ws) throws IOException {
        // With ws true, leading whitespace is skipped first. The name is a run of Java identifier
        // characters and can be empty, as in "<%@ %>"; nextChar ends on the first character after
        // it.
        StringBuffer nameBuf = new StringBuffer();
        if (ws) {
            while (Character.isWhitespace(nextChar)) {
	            nextChar = readNoEOF();
            }
        }
        while (Character.isJavaIdentifierPart(nextChar)) {
  	        nameBuf.append(nextChar);
  	        nextChar = readNoEOF();
        }
        return nameBuf.toString();
    }

    /**
     * Reads attribute pairs into table until the element ends, leaving nextChar on the final '>'.
     * With endisSlash, '>' returns false and "/>" returns true; otherwise "%>" ends and false is
     * returned. A later pair with the same name replaces an earlier one. With checkDup, import
     * values are joined, so import="a" import="b" gives "a,b". Errors are logged and reading goes
     * on.
     */
    private boolean parseNameValuePairs(Map<String, String> table, boolean
                                        endisSlash, boolean checkDup )
            throws IOException {
        // Reused first for the attribute name and then for its value.
        StringBuffer valBuf = new StringBuffer();
        // First char must be a java identifier start character.
        String name = null;

        while (true) {
            // skip whitespace
            while (Character.isWhitespace(nextChar)) {
                nextChar = readNoEOF();
            }
            // The end of the element is checked only between pairs, after whitespace.
            if (endisSlash) {
                if (nextChar == '>') {
                    return false;
                } else if (nextChar == '/') {
                    nextChar = readNoEOF();
                    if (nextChar == '>') {
                        return true;
                    } else {
                        log.error(location(), "JSP_NO_GT_AFTER_SLASH");
                        return true;
                    }
                }
            } else{
                // In a directive a lone '>' is logged as a format error and also ends the pairs.
                if (nextChar == '%') {
                    nextChar = readNoEOF();
                    if (nextChar == '>') {
                        return false;
                    } else {
                        log.error(location(), "JSP_NO_GT_AFTER_PERCENT");
                        return false;
                    }
                } else if (nextChar == '>') {
                    log.error(location(), "JSP_BAD_TAG_FORMAT");
                    return false;
                }
            }
            valBuf.setLength(0);
            // A name starts with a Java identifier start character and goes on with identifier
            // characters, '-' or ':'. If the first character cannot start a name, the name stays
            // empty, an error is logged and the value is still read.
            if (Character.isJavaIdentifierStart(nextChar)) {
                valBuf.append(nextChar);
                // Read a name 
                while (true) {
                    nextChar = readNoEOF();
                    if (Character.isJavaIdentifierPart(nextChar)
                        || nextChar == '-' || nextChar == ':') {
                        //Name can not contain '.'.
                        valBuf.append(nextChar);
                    } else if (nextChar == '.') {
                        valBuf.append(nextChar);
                        //Report an error but keep parsing the name.
                        log.error(location(), "JSP_ILLEGAL_ATTRIBUTE_NAME_CHAR", nextChar);
                    } else {
                        break;
                    }
                }
            }
            name = valBuf.toString();
            if (name.length() == 0) {
                log.error(location(), "JSP_BAD_TAG_FORMAT");
            }
            // Skip whitespace preceding '='
            boolean seenEqualSign = false;
            // Skips whitespace and one '='; a second '=' stops the skipping and is left in
            // nextChar.
            while (Character.isWhitespace(nextChar) || nextChar == '=') {
                if (nextChar == '=') {
                    if (seenEqualSign) {
                        //Continue to read attribute value as if '=' does not exist
                        break;
                    } else {
                        seenEqualSign = true;
                    }
                }
                nextChar = readNoEOF();
            }
            // A missing '=' is logged, but reading goes on as if it were there.
            if (!seenEqualSign) {
                log.error(location(), "JSP_NO_EQ_IN_NAME_VALUE_PAIR");
            }
            // Determine attribute quote char
            char quoteChar = 0;
            // A quote opens a quoted value; the value loop starts with a read, so the quote itself
            // is consumed there.
            if (nextChar == '\'' || nextChar == '\"') {
                quoteChar = nextChar;
            } else {
                log.error(location(), "JSP_ATTRIBUTE_VALUE_NOT_QUOTED");
            }
            // Read attribute value 
            valBuf.setLength(0);
            while (true) {
                nextChar = readNoEOF();
                // Backslash escapes apply to both forms: \' \" and \\ give the bare character, and
                // any other pair is kept with its backslash, so 'it\'s' reads as it's.
                if (nextChar == '\\') {
                    nextChar = readNoEOF();
                    if (nextChar == '\'' || nextChar == '\"' || nextChar == '\\') {
                        valBuf.append(nextChar);
                    } else {
                        valBuf.append('\\').append(nextChar);
                    }
                } else if (quoteChar == 0) {
                    if (nextChar == '\'' || nextChar == '\"') {
                        //Consume quote char
                        nextChar = readNoEOF();
                        break;
                    } else if (Character.isWhitespace(nextChar) || nextChar == '>') {
                        break;
                    }
                    if ((nextChar == '/' && endisSlash) || (nextChar == '%' && !endisSlash )) {
                        //Causes next loop iteration to error out and return
                        break;
                    }
                    valBuf.append(nextChar);    // regular chaacter
                } else {
                    // Check for whether the nextChar is one of the
                    // following.
                    // "<%="  -> Do not unescape.
                    // quoteChar -> unescape it.
                    if (nextChar == '<') {
                        // Inside a quoted value, "<%=" starts an expression that is copied through
                        // its "%>" untouched, so quotes inside it do not end the value. '<'
                        // directly followed by the quote char keeps the '<' and ends the value.
                        char ch1 = readNoEOF();
                        if (ch1 == '%') {
                            char ch2 = readNoEOF();
                            if (ch2 == '=') {
                                valBuf.append(nextChar).append(ch1);
                                nextChar = ch2;
                                String str = readToMatch("%>");
                                valBuf.append(str).append("%>");
                            } else {
                                valBuf.append(nextChar).append(ch1).append(ch2);
                            }
                        } else if (ch1 == quoteChar) {
                            valBuf.append(nextChar);
                            //Consume the char after the closing quote
                            nextChar = readNoEOF();
                            break;
                        } else {
                            valBuf.append(nextChar).append(ch1);
                        }
                    } else if (nextChar == quoteChar) {
                        // Consume quote char
                        nextChar = readNoEOF();
                        break;
                    } else {
                        valBuf.append(nextChar);    // regular chaacter
                    }
                }
            }
            // Pairs whose name came out empty are not stored.
            if (name.length() != 0) {
                if (table.containsKey(name) && checkDup) {
                    //Check for same definition of duplicate name
                    String currVal = table.get(name);
                    // For import, the earlier value is put in front with a comma, so the put below
                    // stores both.
                    if (name.equals("import")) {
                        //add this to get it joined by comma later.
                        valBuf.insert(0, ',');
                        valBuf.insert(0, currVal);
                    } else if (!currVal.equals(valBuf.toString())) {
                        log.error(location(), "JSP_DUPLICATE_ATTRIBUTE", name);
                    }
                }
                table.put(name, valBuf.toString());
            }
        }
    }

    /**
     * Reads and returns a string of text until the given 'til' string is
     * matched.
     */
    private String readToMatch(String til) throws IOException {
		// Keeps the text read, without the terminator, for the callers that build nodes from it.
		return readToMatch(til, false);
	}

    /**
     * Reads and returns a string of text until the given 'til' string is
     * matched. If discardPart is true then the part read is discarded and
	 * null is returned.
     */
    private String readToMatch(String til, boolean discardPart)
            throws IOException {
		// state counts how many leading characters of til are matched. On return, nextChar is the
		// last character of til, which the main loop then overwrites; with discardPart no text is
		// built and null is returned.
		int state = 0;
        StringBuffer text = discardPart ? null : new StringBuffer();

        while (true) {
            if (nextChar == til.charAt(state)) {
                state++;
                if (state == til.length()) {
                    return discardPart ? null : text.toString();
                } else {
                    nextChar = readNoEOF();
                }
            } else if (state > 0) {
                // After a partial match fails, matchPrefix says how many matched characters are
                // certainly text; they go to the output and the current character is tested again
                // without a read. For til "--%>" and input "---%>", the third '-' fails at state
                // 2, "-" is output, state becomes 1, and "--%>" then matches.
                int lengthPartMatch = matchPrefix(til, state, nextChar);
                if (!discardPart) {
                    text.append(til.substring(0, lengthPartMatch));
                }
                state -= lengthPartMatch;
            } else {
                if (!discardPart) {
                    text.append(nextChar);
                }
                nextChar = readNoEOF();
            }
        }
	}

    /**
     * Reads text into the template text buffer until the given 'til' string
     * is matched, and adds it as template text to writeTo.
     */
    private Node readTextToMatch(Node writeTo, String til) throws IOException {
        // Same matching as readToMatch, but the characters go into the shared template text
        // buffer, so the body becomes a text node of writeTo without the terminator.
        int matchedPrefix = 0;
        int textBegin = textBuf.length();
        Location startloc = location();
 
        while (true) {
            // Match char from til with nextChar
            if (nextChar == til.charAt(matchedPrefix)) {
                // increment partial match
                matchedPrefix++;
                if (matchedPrefix == til.length()) {
                    //Add template text to current node
                    return treeMaker.processTemplateText(writeTo, textBegin, textBuf.length(), startloc);
                } else {
                    // get next char
                    nextChar = readNoEOF();
                }
            } else if (matchedPrefix > 0) {
                // Characters that are no longer part of a possible match are added to the text,
                // and nextChar is kept for the next test.
                int lengthPartMatch = matchPrefix(til, matchedPrefix, nextChar);
                textBuf.append(til.substring(0, lengthPartMatch));
                // This will reduce the length of the match we need to find
                matchedPrefix -= lengthPartMatch;
            } else {
                textBuf.append(nextChar);
                nextChar = readNoEOF();
            }
        }
    }

    /**
     * An optimization of the KMP algorithm that removes the requirement of
     * a lps (longest proper suffix - that is also a prefix of til) array.
     */
    private static int matchPrefix(String til, int lengthMatchedSuffix,
                                   char charAfterSuffix) {
        // Returns the smallest shift s, from 1 up to lengthMatchedSuffix, such that the matched
        // part without its first s characters is still a prefix of til and charAfterSuffix
        // continues that prefix. If no shift works it returns lengthMatchedSuffix, so the caller
        // restarts at state 0. For til "aab", matched "aa" and the character 'a', it returns 1,
        // keeping one matched 'a'.
        int lengthPartMatch = 1;
        // keep increasing length of the proper suffix tested until a match of the prefix is found
        // or the suffix matched becomes empty
        while (lengthPartMatch < lengthMatchedSuffix &&
                (!til.substring(lengthPartMatch, lengthMatchedSuffix)
                  .equals(til.substring(0, lengthMatchedSuffix - lengthPartMatch))
                || charAfterSuffix != til.charAt(lengthMatchedSuffix - lengthPartMatch))) {
            lengthPartMatch++;
        }
        return lengthPartMatch;
    }

    /**
     * Every read inside a construct goes through here, so end of input there ends the whole parse
     * with a ParseException carrying the logged messages; the callers' finally blocks close the
     * reader.
     */
    private char readNoEOF() throws IOException {
        int ch = in.read();
        if (ch == -1) {
            log.error(location(), "JSP_UNEXPECTED_EOF");
            // The error is logged first, so the thrown exception's message list includes it.
            throw new ParseException(Resources._T("JSP_UNEXPECTED_EOF"),
                log.getLoggedMessages());
        }
        return (char) ch;
    }

    private String unescape(String s) {
        // Only the sequence "%\>" is changed, to "%>"; other backslashes stay. A string without it
        // is returned unchanged.
        if (s.indexOf("%\\>") == -1) {
            return s;
        }
        StringBuffer reply = new StringBuffer();
        int lastPos = 0;
        int pos = 0;
        while (true) {
            pos = s.indexOf("%\\>", pos);
            if (pos == -1)
                break;
            // Copies up to and including the '%', then skips the '%' and the backslash so the next
            // copy starts at '>'; "a%\>b" gives "a%>b".
            reply.append(s.substring(lastPos, pos+1));
            pos++;  //skip %
            pos++;  //skip \
            lastPos = pos;
        }
        reply.append(s.substring(lastPos));
        return reply.toString();
    }

    /**
     * Gives the file path without its leading '/' and a 1-based line for nextChar. While reading
     * 'x' on the first line the counter is 0, so the line is 1.
     */
    private Location location() {
        if (in == null) {
			return null;
		} else {
            String file = currentFile;
            if (file.startsWith("/")) {  // Remove leading '/' if absolute path
		        file = file.substring(1);
	        }

			//compute line number
            //The \n and \r cases are former and latter part of CRLF.
            int line;
            // LineNumberReader increases its count when it reads a line terminator, so a
            // terminator held in nextChar still belongs to the line counted so far.
            if ('\r' == nextChar || '\n' == nextChar) {
                //We haven't begun to read the next line yet,
                //so return the last line number.
                line = in.getLineNumber();
            } else {
                line = in.getLineNumber() + 1;
            }
            return new Location(file, line);
		}
    }

    ////////////////////////////////////////////////////////////////////////////

	//Determines the encoding from which file will be read, and then opens the
	//corresponding reader.
    private void openReader(URL uri, String file, String encoding)
    	throws IOException {
        // encodingForRead maps null to ISO-8859-1 and UTF-16 or UTF-32 names with an explicit byte
        // order to the plain names before the reader is built.
        encoding = encodingForRead(encoding);
  	    InputStream in = uri.openStream();
		// Only the names UTF-8 and UTF8, in any case, lead to skipping a byte-order mark here.
		if (encoding.equalsIgnoreCase("UTF-8") || encoding.equalsIgnoreCase("UTF8")) {
		    if (!in.markSupported()) {
                in = new BufferedInputStream(in);
            }
	        // Marks the start so that reset can go back when the first three bytes, read as
	        // unsigned values or -1, are not the UTF-8 mark.
	        in.mark(3);
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            if(b1 != 0xef || b2 != 0xbb || b3 != 0xbf) {
                in.reset();
            }
		}
  	    // An encoding name Java does not support makes InputStreamReader throw
  	    // UnsupportedEncodingException, which the callers catch and log.
  	    this.in = new LineNumberReader(new InputStreamReader(in, encoding));
        // currentFile is also the base for resolving relative include paths and is set with in, so
        // location always has a file when the reader is open.
        this.currentFile = file; //Logged in error messages
        log.info("PARSE_FILE_ENCODING", file, encoding);
    }

    //Identifies the encoding of given file, by checking the following sources
	//one by one in order:
    //	byte-order-mark, "pageEncoding" in page directive, and then specified or 
	//default encoding in the specified web-app.
    private String findPageEncoding(URL uri, String encoding) throws ParseException {
        // Reads a byte prefix in a separate stream and returns the encoding to decode the file
        // with, or null when the file cannot be read or names none. A byte-order mark wins, and a
        // conflicting directive, or for pages a conflicting default, throws. For pages, a
        // pageEncoding that differs from the default is only warned about and then used.
        byte[] buf = null;
		int bomLen = -1;
        // A size below 1 means the prefix is whatever available() reports at that moment.
        int lookahead = context.getLookAHeadSize();
        try {
            InputStream in = uri.openStream();
            if (lookahead < 1) {
                //read as many as possible in one access.
                lookahead = in.available();
            }
  		    buf = new byte[lookahead];
  		    // A single read is made, so bomLen may be below the buffer size, or -1 for an empty
  		    // file, and only that many bytes are scanned.
  		    bomLen  = in.read(buf);
            in.close();
        } catch (IOException ex) {
            return null;
        }
        try {
            // readBOM returns null for fewer than four bytes, so the short reads above give no
            // byte-order mark.
            String encodingIndicatedByBOM = readBOM(buf, bomLen);
            // Tag files decode the prefix with the byte-order mark's encoding, or ISO-8859-1 when
            // there is none, and the default encoding is not consulted.
            if (context.isTagFile()) {
            	String pageEncoding = readPageEncoding(buf, bomLen, encodingIndicatedByBOM);
                if (encodingIndicatedByBOM != null) {
                    reportEncodingError(encodingIndicatedByBOM, pageEncoding);
                    return encodingIndicatedByBOM;
                } else {
                    return pageEncoding;
                }
            } else {
		        String pageEncoding;
                // Pages decode the prefix with the byte-order mark's encoding when present,
                // otherwise with the default encoding.
                if (encodingIndicatedByBOM != null) {
                    pageEncoding = readPageEncoding(buf, bomLen, encodingIndicatedByBOM);
                } else {
                    pageEncoding = readPageEncoding(buf, bomLen, encoding);
                }

                //Report encoding indicated by BOM.
                if (encodingIndicatedByBOM != null) {
                    // The byte-order mark must agree with both the default encoding and
                    // pageEncoding; reportEncodingError skips a comparison with null.
                    reportEncodingError(encodingIndicatedByBOM, encoding);
                    reportEncodingError(encodingIndicatedByBOM, pageEncoding);
                    return encodingIndicatedByBOM;
                }

                //Report encoding indicated by pageEncoding.
                if (pageEncoding == null) {
                    // No byte-order mark and no declared encoding: the caller falls back to the
                    // default.
                    return null;
                }
                // Names are compared through their aliases, so a default of UTF-8 and a
                // pageEncoding of UTF8 raise no warning.
                if (encoding != null && !isSameEncoding(encoding, pageEncoding)) {
                    //Different encoding found: log a warning and proceed
                    //with pageEncoding.
                    log.warning(null, "ERR_DIFFERENT_ENCODING",
                        encoding, pageEncoding);
                }
                return pageEncoding;
            }
        } catch (ParseException ex) {
            throw ex;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Normalises names for reading: null becomes ISO-8859-1, UTF-16BE and UTF-16LE become UTF-16,
     * and UTF-32BE and UTF-32LE become UTF-32; any other name is returned unchanged.
     */
    private String encodingForRead(String encoding) {
        if (encoding == null) {
            return DEFAULT_ENCODING;
        } else if (encoding.equalsIgnoreCase("UTF-16BE")) {
            return "UTF-16";
        } else if (encoding.equalsIgnoreCase("UTF-16LE")) {
            return "UTF-16";
        } else if (encoding.equalsIgnoreCase("UTF-32BE")) {
            return "UTF-32";
        } else if (encoding.equalsIgnoreCase("UTF-32LE")) {
            return "UTF-32";
        }
        return encoding;
    }

    //Checks the equality of the given encodings by taking aliases into account.
    private boolean isSameEncoding(String encoding1, String encoding2) {
        // Normalising first makes UTF-16LE equal UTF-16BE, since both become UTF-16, and turns
        // null into ISO-8859-1.
        encoding1 = encodingForRead(encoding1);
        encoding2 = encodingForRead(encoding2);
        if (encoding1.equalsIgnoreCase(encoding2)) {
            return true;
        }
        // Each name is looked up in the other charset's aliases. A name Java does not know makes
        // Charset.forName throw, which is swallowed, and the result is false.
        try {
            Charset charset = Charset.forName(encoding1);
            for (String alias : charset.aliases()) {
                if (alias.equalsIgnoreCase(encoding2)) {
                    return true;
                }
            }
            charset = Charset.forName(encoding2);
            for (String alias : charset.aliases()) {
                if (alias.equalsIgnoreCase(encoding1)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Throws only when both encodings are given and differ after alias checks. The mismatch is
     * logged first and the exception carries the log, which ends the parse.
     */
    private void reportEncodingError(String enc1, String enc2) throws ParseException {
        if (enc1 != null && enc2 != null && !isSameEncoding(enc1, enc2)) {
            log.error(null, "ERR_DIFFERENT_ENCODING", enc1, enc2);
            throw new ParseException(Resources._T("ERR_COMPILE_ERROR"),
                log.getLoggedMessages());
        }
    }

    //Reads byte marks, including UTF-32 BOMs
    private String readBOM(byte[] buf, int len) {
	    // Four bytes are required even for two and three byte marks, so a file under four bytes
	    // never reports one.
	    if (len < 4) {
            //At least 4 bytes are needed to check for a BOM
		    return null;
		}
        // Masking turns Java's signed bytes into 0 to 255, so the byte 0xEF compares as 0xEF
        // rather than -17.
        int b1 = ((int) buf[0]) & 0xFF;
        int b2 = ((int) buf[1]) & 0xFF;
        int b3 = ((int) buf[2]) & 0xFF;
        int b4 = ((int) buf[3]) & 0xFF;
        switch (b1) {
            case 0xEF:
                if (b2 == 0xBB && b3 == 0xBF) {
                    return "UTF-8";
                }
		        break;
            case 0xFE:
				if (b2 == 0xFF) {
                    return "UTF-16BE";
                }
		        break;
			case 0xFF:
                if (b2 == 0xFE) {
                    // FF FE followed by two zero bytes is taken as UTF-32LE before the shorter
                    // UTF-16LE mark is considered.
                    if (b3 == 0x00 && b4 == 0x00) {
                        return "UTF-32LE";
                    } else {
                        return "UTF-16LE";
                    }
                }
		        break;
            case 0x00:
                if (b2 == 0x00 && b3 == 0xFE && b4 == 0xFF) {
                    return "UTF-32BE";
                }
                break;
		}
		return null;
    }

	//Reads the pageEncoding from page directive in given file
    private String readPageEncoding(byte[] buf, int len, String defEncoding)
            throws IOException {
        // Scans the decoded prefix with a small state machine like parse's and returns the
        // encoding from the first page directive, or tag directive in tag files, that names one.
        // Scripting elements and comments are skipped so "<%@" inside them is not seen, and null
        // is returned if the prefix ends first.
        Reader in = new InputStreamReader(new ByteArrayInputStream(buf, 0, len), encodingForRead(defEncoding));

        int c = -1;
		String pageEncoding = null;
        int state = 120;

        while ((c = in.read()) != -1) {
            switch (state) {
            	case 120:
                	if (c == '<') {
                    	state = 60;
                	}
                	break;
                case 60:    // <
                	if (c == '%') {
                    	state = 37;
                	} else if (c == '<') {
                    	// A second '<' keeps the state, so "<<%@" is still found.
                    	state = 60;
                	} else {
                    	state = 120;
                	}
                	break;
                case 37:    // % after <
                	if (c == '@') {
                    	state = 64;
                	} else if (c == '<'){
                		state = 60;
                	} else if (c == '-') {
                    	state = 45;
                	} else {
                    	// A scripting element is skipped up to "%>", with matching starting at the
                    	// character just read.
                    	readToMatch(in, c, "%>");
                    	state = 120;
                	}
                	break;
                // Reached after "<%-"; one more character is read and matching for "--%>" starts
                // there.
                case 45:   // - after %
                	// LOOK FOR --%>
                	readToMatch(in, in.read(), "--%>");
                	state = 120;
                	break;
                case 64:    // @ after %
                	// c is the first character after '@'; a directive without an encoding lets the
                	// scan continue after it.
                	pageEncoding = readDirectiveEncoding(in, c);
                	if (pageEncoding != null) {
                    	return pageEncoding;
                	} else {
                    	state = 120;
                	}
                	break;
            }
        }
        return null;
    }

	//Reads page directive given the start char (the one immediately following
	//@ sign), returns its contained pageEncoding value, if any.
    private String readDirectiveEncoding(Reader in, int s) throws IOException {
        // s is the character after '@' and starts the directive name unless it is whitespace. Once
        // the name is read, only page directives, or tag directives in tag files, are examined. A
        // pageEncoding is returned as soon as it is seen; otherwise, at "%>", the charset taken
        // from a page's contentType is returned, or null. End of input, an unquoted value, or '%'
        // or '>' inside a name return null.
        char quoteChar;
        int c;
        String attrName, contentType;
        String charset = null;
        StringBuffer nameBuf = new StringBuffer();

        // The do loop below reads the next character before testing it, so a non-whitespace s must
        // be saved here or "<%@page" would lose its 'p'.
        if (!Character.isWhitespace((char) s)) {
            nameBuf.append((char) s);
        }

        // Skip whitespace, then read the directive name
        do {
            c = in.read();
            if (c == -1) {
                return null;
            }
        } while (Character.isWhitespace((char) c));
        while (Character.isJavaIdentifierPart((char) c)) {
            nameBuf.append((char) c);
            c = in.read();
            if (c == -1) {
                return null;
            }
        }

		// A directive of the wrong kind is skipped to its "%>", and the caller keeps scanning.
		String directiveName = nameBuf.toString();

		//Only a page directive (a tag directive in tag files) carries the encoding.
        if (!context.isTagFile() && !directiveName.equals("page") ) {
			readToMatch(in, c, "%>");
            return null;
        } else if (context.isTagFile() && !directiveName.equals("tag")) {
			readToMatch(in, c, "%>");
            return null;
        }

        // In page directive - read next name until = sign
        while (true) {
            // skip whitespace until next attr name
            while (Character.isWhitespace((char) c)) {
                // Each round starts on the character after the previous value's closing quote.
                c = in.read();
                if (c == -1) {
                    return null;
                }
            }
            // Check end of page directive
            if (c == '%') {
                c = in.read();
                if (c == '>') {
                    return charset;
                }
            }
            // start of attr name
            nameBuf.setLength(0);
            // The name runs up to whitespace or '='; whitespace and '=' runs are then skipped
            // before the value.
            while (!Character.isWhitespace((char) c) && c != '=') {
                nameBuf.append((char) c);
                c = in.read();
                if (c == -1) {
                    return null;
                } else if (c == '%' || c == '>') {
                    return null;
                }
            }
            // end of attr name
            attrName = nameBuf.toString();

            // skip whitespace up until the start of the attr value
            while (Character.isWhitespace((char) c) || c == '=') {
                c = in.read();
                if (c == -1) {
                    return null;
                }
            }
            // attr value quote char
            if (c == '\'' || c == '\"')
				quoteChar = (char) c;
            else {
                // An unquoted value stops this directive's examination; the rest is skipped to
                // "%>".
                readToMatch(in, c, "%>");
                return null;
            }
            // attr value
            nameBuf.setLength(0);
            // Value escapes follow parseNameValuePairs: \' \" and \\ give the bare character, and
            // any other pair is kept.
            while (true) {
                c = in.read();
                if (c == -1) {
                    return null;
                } else if (c == '\\') {
                    c = in.read();
                    if (c != '\'' && c != '\"' && c != '\\') {
                        nameBuf.append('\\').append((char) c);
                    } else {
                        nameBuf.append((char) c);
                    }
                } else if (c == quoteChar) {
                    // Reads one past the closing quote, so the next round begins on a fresh
                    // character.
                    c = in.read();
                    break;
                } else {
                    nameBuf.append((char) c);
                }
            }
            // Found attribute value
            if (attrName.equals("pageEncoding")) {
				// pageEncoding wins over any contentType charset in the same directive, whichever
				// comes first.
				return nameBuf.toString();
            } else {
				//Remember the charset of contentType, used if no
				//pageEncoding follows.
                if (!context.isTagFile() && attrName.equals("contentType")) {
                    contentType = nameBuf.toString();
                    // For text/html; charset=UTF-8; x the charset runs from after charset= to the
                    // next ';' and is trimmed to UTF-8. A later contentType replaces an earlier
                    // charset.
                    int start = contentType.toLowerCase().indexOf("charset=");
                    if (start != -1) {
                        start += "charset=".length();
                        int end = contentType.indexOf(";", start);
                        if (end != -1) {
                            charset = contentType.substring(start, end);
                        } else {
                            charset = contentType.substring(start);
                        }
                        charset = charset.trim();
                    }
                }
            }
        }
    }

    /**
     * Skips characters from the Reader up to and including match, starting with c, which was
     * already read. It keeps no text and returns quietly at end of input.
     */
    private void readToMatch(Reader in, int c, String match)
            throws IOException {
        int state = 0;
        // The loop ends when c is -1; in the partial-match branch c is not re-read, so the same
        // character is tested again.
        while (c != -1) {
            if (c == match.charAt(state)) {
                state++;
                if (state == match.length()) {
                    return;
                } else {
                    c = in.read();
                }
            } else if (state > 0) {
                // Shrinks the partial match with the same shift rule as the char-field version, so
                // overlapping terminators such as "--%>" after extra dashes are still found.
                int lengthPartMatch = matchPrefix(match, state, (char) c);
                state -= lengthPartMatch;
            } else {
                c = in.read();
            }
        }
        return;
    }
}
