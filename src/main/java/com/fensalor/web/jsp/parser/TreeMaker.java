/*
 * Builds the node tree of a JSP source as a parser reports its pieces, and checks each piece
 * against JSP rules, logging problems through the context's log instead of throwing. The parser
 * calls the process methods with the parent node to append to, and brackets included content with
 * pushInclude and popInclude. validateTag works on a tag node whose children are already attached:
 * it folds jsp:attribute and jsp:body children into the tag, types each attribute value, and then
 * dispatches through accept to the matching visit override for per-action checks. validateTree
 * runs the loaded tag libraries' validators over the finished tree. The prefix and URI maps, the
 * unknown-prefix set and the useBean id set are shared by these calls.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.runtime.JspRuntime;
import com.fensalor.web.jsp.taglib.DeferredTagFileInfo;
import com.fensalor.web.jsp.taglib.Function;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.web.jsp.taglib.TagLibraryInfoImpl;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import javax.el.ValueExpression;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Abstract base: subclasses supply the root node type and override the directive handlers that
 * their kind of source allows; the visit overrides hold the per-action checks that validateTag
 * triggers.
 */
abstract
class TreeMaker extends Node.Visitor {

    protected JspCompilationContext context;
    protected Log log;
    /**
     * Outermost root. Namespaces, EL function infos, page attributes copied from includes and the
     * first accepted jsp:output are always stored here, never on an include's root.
     */
    protected Node.Root root;
    /**
     * Root that is receiving content now; it is the same object as root except while pushInclude
     * has an include open.
     */
    protected Node.Root inner;
    /**
     * Saved enclosing roots, one per open include, restored in reverse order by popInclude.
     */
    protected Stack<Node.Root> includeStack = new Stack<Node.Root>();
    /**
     * First library bound to each prefix by a taglib directive. A later directive for the same
     * prefix is only compared against this entry.
     */
    protected Map<String, TagLibraryInfoImpl> taglibsByPrefix;
    /**
     * Cache of libraries loaded by loadTagLibrary. Its values are handed to each library and are
     * what validateTree iterates.
     */
    protected Map<String, TagLibraryInfoImpl> taglibsByURI;
    /**
     * Prefixes of tags that acceptTag rejected; a later taglib directive declaring one of them
     * logs JSP_TAGLIB_AFTER_ACTION.
     */
    protected Set<String> unknownPrefixes;
    /**
     * id values of jsp:useBean elements seen so far, used to report duplicates.
     */
    protected Set<String> idList;

    public TreeMaker(JspCompilationContext context) {
        this.context = context;
        log = context.getLog();
        taglibsByPrefix = new HashMap<String, TagLibraryInfoImpl>();
        taglibsByURI = new HashMap<String, TagLibraryInfoImpl>();
        unknownPrefixes = new HashSet<String>();
        idList = new HashSet<String>();
        // Both fields start on one fresh root, so top-level content and page-level data land in
        // the same node until an include begins.
        root = inner = createRootNode();
        assignId(root);
    }

    public Node.Root getRootNode() {
        return root;
    }

    /**
     * Differs from getRootNode only between pushInclude and the matching popInclude.
     */
    public Node.Root getInnerNode() {
        return inner;
    }

    /**
     * Called once from the constructor and once per pushInclude. Because the first call runs
     * inside the superclass constructor, before subclass field initializers, an implementation
     * cannot depend on subclass fields.
     */
    protected abstract Node.Root createRootNode();

    /**
     * Must be paired with popInclude; the included content's nodes go to the new root returned by
     * getInnerNode.
     */
    public void pushInclude() {
        includeStack.push(inner);
        inner = createRootNode();
    }

    /**
     * Moves the included content under body and restores the enclosing root. Attributes set on the
     * included root are copied to the outermost root only when that root lacks them, so the first
     * value wins: if root already has X and the include sets X to a, root keeps its own X.
     */
    public void popInclude(Node body) {
        // XML-syntax includes wrap their content in jsp:root; in that case the jsp:root's children
        // are adopted rather than the jsp:root element itself.
        if (inner.getJspRoot() != null) {
            body.adoptChildren(inner.getJspRoot());
        } else {
            body.adoptChildren(inner);
        }
        // Copies go to root rather than to the enclosing inner, so attributes from nested includes
        // reach the top level directly.
        for (Node.Attribute att: inner.getAttributes()) {
            String name = att.getName();
            String value = inner.getAttribute(name);
            if (root.getAttribute(name) == null) {
                root.setAttribute(name, value);
            }
        }
        // Popping must come last, because the loop above still reads the included root through
        // inner.
        inner = includeStack.pop();
    }

    /**
     * Gives a node a random 64-bit id. A generator seeded from UUID bits XOR the current time
     * yields two longs; the low 32 bits come from the first and the high 32 bits from the second.
     */
    protected void assignId(Node node) {
        Random r = new Random(
            UUID.randomUUID().getMostSignificantBits() ^
                System.currentTimeMillis());
        long l1 = r.nextLong();
        long l2 = r.nextLong();
        // Example: l1 = 0x1111111122222222 and l2 = 0x3333333344444444 give l =
        // 0x3333333322222222.
        long l = (l1 & 0x00000000ffffffffL) | (l2 & 0xffffffff00000000L);
        node.setId(l);
    }

    /**
     * Builds a text node from the context's template buffer, using offset begin and length end -
     * begin. When end is not greater than begin, nothing is added and null is returned; for
     * example, begin 10 and end 10 gives null.
     */
    public Node processTemplateText(Node body,
                                    int begin,
                                    int end,
                                    Location loc)
    {
        CharBuffer textBuf = context.getTemplateText();
        int len = end - begin;
        if (len > 0) {
            Node.Text text = new Node.Text(textBuf, begin, len);
            assignId(text);
            text.setLocation(loc);
            body.addChild(text);
            return text;
        } else {
            return null;
        }
    }

    /**
     * Dispatches on the directive name. At this level only taglib does real work; page, tag,
     * attribute and variable log an illegal-use error unless a subclass overrides them. Unknown
     * names are reported with the name itself.
     */
    public void processDirective(String directive,
                                 Map<String, String> atts,
                                 Location loc)
    {
        if ("page".equals(directive)) {
            processPageDirective(atts, loc);
        } else if ("tag".equals(directive)) {
            processTagDirective(atts, loc);
        } else if ("taglib".equals(directive)) {
            processTaglibDirective(atts, loc);
        } else if ("attribute".equals(directive)) {
            processAttributeDirective(atts, loc);
        } else if ("variable".equals(directive)) {
            processVariableDirective(atts, loc);
        } else {
            log.error(loc, "JSP_UNKNOWN_DIRECTIVE", directive);
        }
    }

    /**
     * Default: a page directive is rejected. Subclasses for which it is legal override this.
     */
    protected void processPageDirective(Map<String, String> atts,
                                        Location loc)
    {
        log.error(loc, "JSP_ILLEGAL_USE_JSP_PAGE_DIRECTIVE", "page");
    }

    protected void processTagDirective(Map<String, String> atts,
                                       Location loc)
    {
        log.error(loc, "JSP_ILLEGAL_USE_TAG_FILE_DIRECTIVE", "tag");
    }

    protected void processAttributeDirective(Map<String, String> atts,
                                             Location loc)
    {
        log.error(loc, "JSP_ILLEGAL_USE_TAG_FILE_DIRECTIVE", "attribute");
    }

    protected void processVariableDirective(Map<String, String> atts,
                                            Location loc)
    {
        log.error(loc, "JSP_ILLEGAL_USE_TAG_FILE_DIRECTIVE", "variable");
    }

    /**
     * Checks run in order. A missing prefix, a missing uri and tagdir, or both given each abort. A
     * prefix already used by a rejected tag is reported but processing continues. A tagdir is
     * rewritten to the urn:jsptagdir: form before loading.
     */
    protected void processTaglibDirective(Map<String, String> atts,
                                          Location loc)
    {
        String prefix = atts.get("prefix");
        String uri = atts.get("uri");
        String tagdir = atts.get("tagdir");

        if (prefix == null || prefix.length() == 0) {
            log.error(loc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE", "prefix",
                      "taglib");
            return;
        }

        // No return here, so the library is still bound and later tags with this prefix can
        // resolve.
        if (unknownPrefixes.contains(prefix)) {
            log.error(loc, "JSP_TAGLIB_AFTER_ACTION");
        }

        if ((uri == null || uri.length() == 0) &&
            (tagdir == null || tagdir.length() == 0))
        {
            log.error(loc, "JSP_TAGLIB_DIRECTIVE_NO_URI_OR_TAGDIR");
            return;
        }

        // Presence is tested, not emptiness, so an empty uri given alongside a non-empty tagdir
        // passes the previous check and is rejected here.
        if (uri != null && tagdir != null) {
            log.error(loc, "JSP_TAGLIB_DIRECTIVE_BOTH_URI_AND_TAGDIR");
            return;
        }

        // Example: tagdir "/WEB-INF/tags" becomes uri "urn:jsptagdir:/WEB-INF/tags", a form that
        // loadTagLibrary, acceptTag and isTagLibraryURI recognise by its prefix.
        if (tagdir != null) {
            uri = "urn:jsptagdir:" + tagdir;
        }

        TagLibraryInfoImpl taglib = loadTagLibrary(prefix, uri, loc);
        if (taglib == null) {
            return;
        }

        // Redeclaring a prefix with a library of the same resolved URI is accepted silently; a
        // different one is an error. In both cases the first binding stays, and the namespace is
        // recorded only on the first binding.
        TagLibraryInfoImpl seen = taglibsByPrefix.get(prefix);
        if (seen != null) {
            if (!taglib.getResolvedURI().equals(seen.getResolvedURI())) {
                log.error(loc, "JSP_TAGLIB_ALREADY_IMPORTED", uri, prefix);
            }
        } else {
            taglibsByPrefix.put(prefix, taglib);
            // Recorded on root rather than inner, so a namespace declared in an included file
            // applies page-wide.
            root.addNamespace(prefix, uri);
        }
    }

    /**
     * Returns the cached library for uri if present; otherwise resolves it by one of three forms,
     * relative to the current file. On success, it registers every function the library declares
     * with root, caches the library, and hands it the collection of all loaded libraries. It
     * returns null when the library cannot be found.
     */
    TagLibraryInfoImpl loadTagLibrary(String prefix, String uri, Location loc) {
        TagLibraryInfoImpl taglib = taglibsByURI.get(uri);
        if (taglib != null) {
            return taglib;
        }

        // Paths passed to the lookup are absolute: a location file of "index.jsp" becomes
        // "/index.jsp".
        String jspuri = loc.getFile();
        if (!jspuri.startsWith("/")) {
            jspuri = "/".concat(jspuri);
        }

        if (uri.startsWith("urn:jsptagdir:")) {
            String tagdir = uri.substring("urn:jsptagdir:".length());
            taglib = TagLibrary.getTagLibraryInfoFromTagDir(context, prefix,
                                                            tagdir);
        } else if (uri.startsWith("urn:jsptld:")) {
            // The urn:jsptld: prefix is stripped, and the remainder is used both for the lookup
            // and as the cache key below.
            uri = uri.substring("urn:jsptld:".length());
            taglib = TagLibrary.getTagLibraryInfoFromURI(context, prefix, uri,
                                                         jspuri);
        } else {
            taglib = TagLibrary.getTagLibraryInfoFromURI(context, prefix, uri,
                                                         jspuri);
        }

        // Failures are not cached, so each later reference to the same uri tries again.
        if (taglib == null) {
            return null;
        }

        FunctionInfo[] functions = taglib.getFunctions();
        if (functions != null && functions.length != 0) {
            for (FunctionInfo fnInfo: functions) {
                Function fn = Function.create(context, taglib, fnInfo);
                // Function.create may return null; such functions are skipped and not registered
                // with root.
                if (fn != null) {
                    root.addFunctionInfo(fn);
                }
            }
        }
        taglibsByURI.put(uri, taglib);
        taglib.setTagLibraryInfos(taglibsByURI.values());

        return taglib;
    }

    /**
     * When scripting is invalid, the error is logged but the node is still built and added, so
     * parsing can go on. processExpression and processScriptlet follow the same pattern with their
     * own node types.
     */
    public Node processDeclaration(Node body, String text, Location loc) {
        if (context.isScriptingInvalid()) {
            log.error(loc, "JSP_SCRIPTING_INVALID");
        }
        Node.Declaration node = new Node.Declaration();
        assignId(node);
        node.setLocation(loc);
        node.setScript(text);
        body.addChild(node);
        return node;
    }

    public Node processExpression(Node body, String text, Location loc) {
        if (context.isScriptingInvalid()) {
            log.error(loc, "JSP_SCRIPTING_INVALID");
        }
        Node.Expression node = new Node.Expression();
        assignId(node);
        node.setLocation(loc);
        node.setScript(text);
        body.addChild(node);
        return node;
    }

    public Node processScriptlet(Node body, String text, Location loc) {
        if (context.isScriptingInvalid()) {
            log.error(loc, "JSP_SCRIPTING_INVALID");
        }
        Node.Scriptlet node = new Node.Scriptlet();
        assignId(node);
        node.setLocation(loc);
        node.setScript(text);
        body.addChild(node);
        return node;
    }

    /**
     * EL nodes are added without the scripting check that the three scripting methods apply.
     */
    public Node processEL(Node body, String text, Location loc) {
        Node.EL node = new Node.EL();
        assignId(node);
        node.setLocation(loc);
        node.setScript(text);
        body.addChild(node);
        return node;
    }

    /**
     * Tells whether a tag is taken as an action or a custom tag. These are accepted outright: a
     * jsp: prefix without a uri, the JSP namespace, and the two urn forms. Otherwise the answer
     * depends on the prefix map (no uri) or on isTagLibraryURI. A rejected tag with a non-empty
     * prefix records that prefix, and it is reported when the property group for this path demands
     * declared namespaces.
     */
    public boolean acceptTag(String tag, String uri, Location loc) {
        if (uri == null) {
            if (tag.startsWith("jsp:")) {
                return true;
            }
        } else {
            if (uri.equals("http://java.sun.com/JSP/Page")) {
                return true;
            } else if (uri.startsWith("urn:jsptagdir:") ||
                       uri.startsWith("urn:jsptld:")) {
                return true;
            }
        }

        // Example: "c:out" gives prefix "c"; "out" and ":x" (colon at position 0) give "". An
        // empty prefix is never recorded or reported.
        String prefix = "";
        int pos = tag.indexOf(':');
        if (pos > 0) {
            prefix = tag.substring(0, pos);
        }
        boolean accept;
        if (uri == null) {
            accept = taglibsByPrefix.containsKey(prefix);
        } else {
            accept = isTagLibraryURI(uri);
        }
        if (!accept && prefix.length() != 0) {
            unknownPrefixes.add(prefix);

            WebContainer webContainer = context.getWebModule().getContainer();
            // With no container there is no property group, so an undeclared prefix is only
            // recorded, never reported.
            JspPropertyGroup jspPropertyGroup = webContainer == null ? null :
                                 webContainer.getJspPropertyGroup(context.getPath());
            if (jspPropertyGroup != null &&
                jspPropertyGroup.isErrorOnUndeclaredNamespace()) {
                log.error(loc, "JSP_UNDECLARED_NAMESPACES", prefix);
            }
        }
        return accept;
    }

    /**
     * Returns false for null or empty input and true for the urn forms. Other URIs are first
     * mapped through the jsp-config taglib locations. A mapped or original value that is an
     * absolute URI counts only with a file: or jar: scheme, while any relative path counts.
     * Example: a location of "/WEB-INF/c.tld" is relative, so the result is true.
     */
    public boolean isTagLibraryURI(String uri) {
        if (uri == null || uri.length() == 0) {
            return false;
        } else if (uri.startsWith("urn:jsptagdir:") ||
                   uri.startsWith("urn:jsptld:")) {
            return true;
        } else {
            WebModule webapp = context.getWebModule();
            String location = webapp.getJspConfig().getTagLibLocation(uri);
            if (location != null) {
                uri = location;
            }
            if (FileUtil.isAbsoluteURI(uri)) {
                return uri.startsWith("file:") || uri.startsWith("jar:");
            } else {
                return true;
            }
        }
    }

    /**
     * Builds the node for a start tag and attaches it to body. Standard actions come from
     * Node.fromTagName; everything else goes through processExtensionTag. A failure from either
     * yields a Node.Error, so the tree always receives a node. Start-tag attributes are stored as
     * LITERAL attribute nodes for validateTag to type later.
     */
    public Node processTag(Node body,
                           String tag,
                           String uri,
                           Map<String, String> atts,
                           Location loc)
    {
        Node node = null;

        // A jsp: prefix with no namespace is treated as the JSP namespace, so both syntaxes reach
        // the same branch.
        if (uri == null && tag.startsWith("jsp:")) {
            uri = "http://java.sun.com/JSP/Page";
        }

        if (uri != null && uri.equals("http://java.sun.com/JSP/Page")) {
            node = Node.fromTagName(tag);
            if (node == null) {
                log.error(loc, "JSP_UNKNOWN_TAG", tag);
            }
        } else {
            node = processExtensionTag(body, tag, uri, atts, loc);
        }

        if (node == null) {
            node = new Node.Error(tag);
        }

        assignId(node);
        node.setLocation(loc);

        String tagPrefix = "";
        if (tag.indexOf(':') != -1) {
            tagPrefix = tag.substring(0, tag.indexOf(':'));
        }
        // Attribute names with the tag's own prefix lose it and take the node's namespace URI.
        // Example: on tag "my:foo", "my:bar" becomes "bar" with that URI, while "other:bar" is
        // kept as written with a null urn.
        for (Map.Entry<String, String> e: atts.entrySet()) {
            String name = e.getKey();
            String urn = null;
            String value = e.getValue();
            // jsp:element keeps its attribute names as written; validateElementAction examines
            // them later.
            if (!node.isType(Node.JSP_ELEMENT)) {
                int colon = name.indexOf(':');
                if (colon != -1) {
                    String prefix = name.substring(0, colon);
                    if (prefix.equals(tagPrefix)) {
                        name = name.substring(colon+1);
                        urn = node.getNamespaceURI();
                    }
                }
            }
            addAttribute(node, name, urn, value);
        }

        // The first useBean with a given id is kept in idList, and each later one is reported. The
        // raw attribute text is compared, so "${x}" is matched textually.
        if (node.getType() == Node.JSP_USEBEAN) {
            String id = node.getAttribute("id");
            if (id != null) {
                if (idList.contains(id)) {
                    log.error(loc, "JSP_DUPLICATE_ID", id);
                } else {
                    idList.add(id);
                }
            }
        }

        body.addChild(node);
        return node;
    }

    /**
     * Template XML element in an XML-syntax page. Its attributes are stored as LITERAL with no
     * urn, and the namespace declarations the parser found on it are recorded on the node.
     */
    public Node processDocumentTemplate(Node body,
                                        String tag,
                                        Map<String, String> attributes,
                                        Map<String, String> namespaces,
                                        Location loc)
    {
        Node.DocumentTemplate node = new Node.DocumentTemplate(tag);
        assignId(node);
        node.setLocation(loc);

        for (Map.Entry<String, String> e: attributes.entrySet()) {
            addAttribute(node, e.getKey(), null, e.getValue());
        }

        for (Map.Entry<String, String> e: namespaces.entrySet()) {
            node.addNamespace(e.getKey(), e.getValue());
        }

        body.addChild(node);
        return node;
    }

    /**
     * The new attribute node takes its owner's location and starts as LITERAL; validateTag assigns
     * the final value type.
     */
    private void addAttribute(Node node, String name, String urn,
                              String value)
    {
        Node.Attribute att = new Node.Attribute();
        assignId(att);
        att.setLocation(node.getLocation());
        att.setName(name);
        att.setUrn(urn);
        att.setValue(value);
        att.setValueType(Node.Attribute.LITERAL);
        node.setAttributeNode(name, att);
    }

    /**
     * Resolves a custom tag to a Node.Tag. Without a uri, the library comes from the prefix map
     * and the uri is taken from the library. With a uri, the library is loaded (or taken from
     * cache). The tag handler entry is looked up first, then a tag file. The library and the tag
     * file are recorded as dependencies of the context. Any failure logs an error and returns
     * null.
     */
    protected
    Node processExtensionTag(Node body,
                             String tagName,
                             String uri,
                             Map<String, String> atts,
                             Location loc) {
        String prefix;
        String localName;
        int pos = tagName.indexOf(':');
        if (pos == -1) {
            prefix = "";
            localName = tagName;
        } else {
            prefix = tagName.substring(0, pos);
            localName = tagName.substring(pos+1);
        }

        TagLibraryInfoImpl taglib;
        if (uri == null) {
            taglib = taglibsByPrefix.get(prefix);
            if (taglib != null) {
                uri = taglib.getURI();
            }
        } else {
            taglib = loadTagLibrary(prefix, uri, loc);
        }
        if (taglib == null) {
            log.error(loc, "JSP_UNKNOWN_TAG", tagName);
            return null;
        }

        boolean isTagFile = false;

        TagInfo tagInfo = taglib.getTag(localName);
        TagFileInfo tagFileInfo = taglib.getTagFile(localName);
        context.addDependency(taglib.getResolvedURI());
        // A tag handler declaration with the same local name takes precedence over a tag file;
        // isTagFile becomes true only for a DeferredTagFileInfo.
        if (tagInfo == null && tagFileInfo != null) {
            try {
                if (tagFileInfo instanceof DeferredTagFileInfo) {
                    DeferredTagFileInfo ext =
                        (DeferredTagFileInfo) tagFileInfo;
                    tagInfo = ext.getTagInfo(context);
                    context.addDependency(ext.getResolvedURI());
                    isTagFile = true;
                } else {
                    tagInfo = tagFileInfo.getTagInfo();
                    context.addDependency(tagFileInfo.getPath());
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                log.error(loc, "JSP_LOAD_TAGFILE_FAILED",
                          tagFileInfo.getPath(), ex.getMessage());
                return null;
            } catch (Exception ex) {
                log.error(loc, "JSP_LOAD_TAGFILE_FAILED",
                          tagFileInfo.getPath(), ex.getMessage());
                return null;
            }
        }
        if (tagInfo == null) {
            log.error(loc, "JSP_TAG_NOT_DEFINED", tagName, taglib.getURI());
            return null;
        }

        return new Node.Tag(tagName, uri, tagInfo, isTagFile);
    }

    /**
     * Finishes a tag node whose children are attached. It merges jsp:attribute children into the
     * attribute map and replaces the children with those of the first jsp:body. It then assigns
     * and checks each attribute's value type, reports missing required attributes, and finally
     * runs the node's visit override.
     */
    public void validateTag(Node body) {
        String tagName = body.getTagName();
        String tagPrefix = "";
        if (tagName.indexOf(':') != -1) {
            tagPrefix = tagName.substring(0, tagName.indexOf(':'));
        }

        if (body.isType(Node.JSP_ELEMENT)) {
            // Runs before the jsp:attribute children are merged below, so it sees only the
            // start-tag attributes.
            validateElementAction((Node.Element) body);
        }

        boolean hasAttributeNode = false;
        Node tagBody = null;
        // This first pass only detects. The loop below removes children while walking, so it saves
        // nextNode before each removal.
        for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.isType(Node.ATTRIBUTE)) {
                hasAttributeNode = true;
            } else if (node.isType(Node.JSP_BODY)) {
                if (tagBody == null) {
                    tagBody = node;
                } else {
                    log.error(node.getLocation(), "JSP_BODY_MULTIPLE_OCCUR");
                }
            }
        }

        // With neither jsp:attribute nor jsp:body present, the children stay as the tag's body
        // untouched.
        if (hasAttributeNode || tagBody != null) {
            Node node = body.getFirstChild();
            while (node != null) {
                Node nextNode = node.getNextSibling();
                if (node.isType(Node.ATTRIBUTE)) {
                    Node.Attribute att = (Node.Attribute) node;
                    body.removeChild(node);
                    String name = att.getName();
                    if (name != null) {
                        // Prefix stripping here mirrors the rule in processTag, so a jsp:attribute
                        // named "my:bar" on tag "my:foo" collides with a start-tag "bar".
                        if (!body.isType(Node.JSP_ELEMENT)) {
                            int colon = name.indexOf(':');
                            if (colon != -1) {
                                String prefix = name.substring(0, colon);
                                if (prefix.equals(tagPrefix)) {
                                    name = name.substring(colon+1);
                                    att.setName(name);
                                    att.setUrn(body.getNamespaceURI());
                                }
                            }
                        }
                        // An attribute given both in the start tag and as jsp:attribute is
                        // reported, and the start-tag value is kept.
                        if (body.getAttributeNode(name) != null) {
                            log.error(node.getLocation(),
                                      "JSP_DUPLICATE_ATTRIBUTE", att.getName());
                        } else {
                            body.setAttributeNode(name, att);
                        }
                    }
                } else if (node.isType(Node.JSP_BODY)) {
                    // already collected
                } else if (node.isType(Node.TEMPLATE_TEXT)) {
                    // Text between jsp:attribute and jsp:body is tolerated only when isEmpty()
                    // holds; anything else means body content appeared without jsp:body.
                    if (!node.isEmpty()) {
                        log.error(node.getLocation(), "JSP_NO_JSP_BODY");
                    }
                } else {
                    log.error(node.getLocation(), "JSP_NO_JSP_BODY");
                }
                node = nextNode;
            }
            // Drops whatever is left, including stray text and any extra jsp:body nodes, before
            // the first jsp:body's children become the tag's children.
            body.removeChildren();
            if (tagBody != null) {
                body.adoptChildren(tagBody);
            }
        }

        for (String name: body.getAttributeNames()) {
            Node.Attribute att = body.getAttributeNode(name);
            // A name the node does not declare is reported only in strict mode. Either way it is
            // forced to LITERAL and skips the checks below.
            if (!body.isValidAttributeName(name)) {
                if (VMOptions.strict()) {
                    log.error(body.getLocation(), "JSP_INVALID_ATTRIBUTE",
                              body.getTagName(), name);
                }
                att.setValueType(Node.Attribute.LITERAL);
                continue;
            }
            int valueType;
            // Classification order: child nodes give ACTION, a whole "<%=...%>" gives SCRIPTLET,
            // and otherwise the first unescaped ${ or #{ decides. Example: "a${x}#{y}" gives
            // EVAL_EL, while "#{y}${x}" fails isELExpression and gives DEFERRED_EL.
            if (att.getFirstChild() != null) {
                valueType = Node.Attribute.ACTION;
            } else if (isScriptingExpression(att.getValue())) {
                valueType = Node.Attribute.SCRIPTLET;
            } else if (isELExpression(att.getValue())) {
                valueType = Node.Attribute.EVAL_EL;
            } else if (isDeferredELExpression(att.getValue())) {
                valueType = Node.Attribute.DEFERRED_EL;
            } else {
                valueType = Node.Attribute.LITERAL;
            }

            // #{...} falls back to LITERAL when EL is ignored. On a custom tag attribute not
            // declared deferred, it also falls back when the library's required version is
            // missing, starts with "1." or is "2.0", or when deferred syntax is allowed as
            // literal. Example: version "2.1" with deferred syntax not allowed keeps DEFERRED_EL,
            // which the check below then reports.
            if (valueType == Node.Attribute.DEFERRED_EL) {
                if (context.isELIgnored()) {
                    valueType = Node.Attribute.LITERAL;
                } else if (!att.isDeferred() && body.isType(Node.EXTENSION_TAG)) {
                    TagLibraryInfo tl =
                        ((Node.Tag)body).getTagInfo().getTagLibrary();
                    String version = tl.getRequiredVersion();
                    if (version == null ||
                        version.startsWith("1.") ||
                        version.equals("2.0")) {
                        valueType = Node.Attribute.LITERAL;
                    } else if (context.deferredSyntaxAllowed()) {
                        valueType = Node.Attribute.LITERAL;
                    }
                }
            } else if (valueType == Node.Attribute.EVAL_EL &&
                       context.isELIgnored()) {
                valueType = Node.Attribute.LITERAL;
            }

            // Three kinds of attribute. Request-time ones accept any type except #{} when not
            // declared deferred. Deferred ones accept only DEFERRED_EL or LITERAL. Static ones
            // must be LITERAL: strict mode reports other types, and otherwise they are quietly
            // made LITERAL.
            if (body.supportsRequestTimeAttribute(name)) {
                if (! att.isDeferred() &&
                    valueType == Node.Attribute.DEFERRED_EL) {
                    log.error(body.getLocation(),
                              "JSP_DYNAMIC_VALUE_ONLY",
                              body.getTagName(), name);
                }
            } else if (att.isDeferred()) {
                if (valueType != Node.Attribute.DEFERRED_EL &&
                    valueType != Node.Attribute.LITERAL) {
                    log.error(body.getLocation(),
                              "JSP_DEFERRED_VALUE_ONLY",
                              body.getTagName(), name);
                }
            } else {
                if (valueType != Node.Attribute.LITERAL) {
                    if (VMOptions.strict()) {
                        log.error(body.getLocation(), "JSP_STATIC_VALUE_ONLY",
                                  body.getTagName(), name);
                    } else {
                        valueType = Node.Attribute.LITERAL;
                    }
                }
            }
            att.setValueType(valueType);

            // Fragment attributes must be scriptless; this is checked after typing, for every
            // valid attribute.
            if (att.isFragment() && !att.isScriptless()) {
                log.error(att.getLocation(), "JSP_FRAGMENT_MUST_SCRIPTLESS",
                          body.getTagName(), name);
            }
        }

        // All missing names go into one error, joined with ", ": for example, ["var", "items"]
        // gives "var, items".
        String[] requiredAttributes = body.checkRequiredAttributes();
        if (requiredAttributes != null) {
            StringBuffer buf = new StringBuffer();
            for (String name: requiredAttributes) {
                if (buf.length() != 0) {
                    buf.append(", ");
                }
                buf.append(name);
            }
            log.error(body.getLocation(), "JSP_REQUIRED_ATTRIBUTE",
                      body.getTagName(), buf.toString());
        }

        try {
            // accept dispatches to the visit overload for the node's type, so the per-action
            // checks below run only after the attributes have been typed.
            body.accept(this);
        } catch (IOException ex) {
            ;
        }
    }

    /**
     * Checks a custom tag. It loads the handler class, builds TagData from the attributes, runs
     * the TagInfo's own validation, adjusts deferred attribute types from the handler's setter
     * types, computes scripting variables and checks the declared body content.
     */
    @Override
    public void visit(Node.Tag tag) {
        TagInfo taginfo = tag.getTagInfo();

        Class tagClass = null;
        try {
            ClassLoader loader = context.getClassLoader();
            tagClass = loader.loadClass(taginfo.getTagClassName());
            tag.setTagClass(tagClass);

            if (taginfo.hasDynamicAttributes()) {
                if (! DynamicAttributes.class.isAssignableFrom(tagClass)) {
                    log.error(tag.getLocation(),
                              "JSP_IMPLEMENT_DYANMIC_ATTRIBUTES",
                              tag.getTagName());
                }
            }
        } catch (ClassNotFoundException ex) {
            // When the class is missing, tagClass stays null: getAttributeType then returns null,
            // so no deferred-value adjustment happens, and the SimpleTag body check is skipped.
            log.error(tag.getLocation(), "JSP_TAG_CLASS_NOT_FOUND",
                        taginfo.getTagClassName());
        }

        Hashtable<String, Object> data = new Hashtable<String, Object>();
        for (Node.Attribute att: tag.getAttributes()) {
            // Dynamic values are passed as TagData.REQUEST_TIME_VALUE because their text is not
            // known until the page runs.
            if (att.isDynamicValue()) {
                data.put(att.getName(), TagData.REQUEST_TIME_VALUE);
            } else {
                data.put(att.getName(), att.getValue());
            }
        }
        TagData tagData = new TagData(data);

        ValidationMessage[] vm = taginfo.validate(tagData);
        if (vm != null && vm.length != 0) {
            for (int i = 0; i < vm.length; i++) {
                log.rawError(tag.getLocation(), vm[i].getMessage());
            }
        }

        // For a deferred-value attribute, the setter's parameter type decides. With
        // ValueExpression, a LITERAL becomes DEFERRED_EL. With Object, the same happens only for
        // attributes without request-time support. With any other type, the attribute stops being
        // deferred and #{} is demoted to EVAL_EL. A deferred-method attribute with a LITERAL value
        // always becomes DEFERRED_EL.
        for (Node.Attribute att: tag.getAttributes()) {
            if (att.isDeferredValue()) {
                Class attType = getAttributeType(tagClass, att.getName());
                if (attType != null) {
                    if (attType == ValueExpression.class) {
                        if (att.getValueType() == Node.Attribute.LITERAL) {
                            att.setValueType(Node.Attribute.DEFERRED_EL);
                        }
                    } else if (attType == Object.class) {
                        if (! tag.supportsRequestTimeAttribute(att.getName()) &&
                            att.getValueType() == Node.Attribute.LITERAL) {
                            att.setValueType(Node.Attribute.DEFERRED_EL);
                        }
                    } else {
                        att.setDeferredValue(false);
                        if (att.getValueType() == Node.Attribute.DEFERRED_EL) {
                            att.setValueType(Node.Attribute.EVAL_EL);
                        }
                    }
                }
            } else if (att.isDeferredMethod()) {
                if (att.getValueType() == Node.Attribute.LITERAL) {
                    att.setValueType(Node.Attribute.DEFERRED_EL);
                }
            }
        }

        tag.setVariableInfos(getTagVariableInfos(tag, tagData));

        // Body content names are compared case-insensitively. "empty" requires no children,
        // "tagdependent" allows only text, EL and (in XML syntax) template elements, and "JSP" is
        // rejected for SimpleTag handlers.
        String bodycontent = taginfo.getBodyContent();
        if (bodycontent != null) {
            if (bodycontent.equalsIgnoreCase(TagInfo.BODY_CONTENT_EMPTY)) {
                if (!tag.isEmpty()) {
                    log.error(tag.getLocation(),
                              "JSP_TAG_EMPTY_BODY_CONTENT", tag.getTagName());
                }
            } else if (bodycontent.equalsIgnoreCase(TagInfo.BODY_CONTENT_SCRIPTLESS)) {
                // nothing to check
            } else if (bodycontent.equalsIgnoreCase(TagInfo.BODY_CONTENT_TAG_DEPENDENT)) {
                boolean templateOnly = true;
                for (Node kid = tag.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                    // && binds tighter than ||, so template elements count as allowed only in
                    // XML-formed pages.
                    if (!(kid.isType(Node.TEMPLATE_TEXT) ||
                          kid.isType(Node.EL_EXPRESSION) ||
                          context.isXmlFormed() && kid.isType(Node.DOCUMENT_TEMPLATE))) {
                        templateOnly = false;
                        break;
                    }
                }
                if (! templateOnly) {
                    log.error(tag.getLocation(),
                              "JSP_TAG_DEPENDENT_BODY_CONTENT", tag.getTagName());
                }
            } else if (bodycontent.equalsIgnoreCase(TagInfo.BODY_CONTENT_JSP)) {
                if (tagClass != null &&
                    SimpleTag.class.isAssignableFrom(tagClass)) {
                    log.error(tag.getLocation(),
                              "JSP_SIMPLE_TAG_JSP_BODY_CONTENT", tag.getTagName());
                }
            }
        }
    }

    /**
     * Returns the first parameter type of the bean write method for the property, or null when the
     * class is unknown or has no such setter.
     */
    private Class getAttributeType(Class tagClass, String name) {
        if (tagClass != null) {
            Method setter = JspRuntime.getWriteMethod(tagClass, name);
            if (setter != null) {
                Class[] params = setter.getParameterTypes();
                return params[0];
            }
        }
        return null;
    }

    /**
     * Uses the TagInfo's computed variables when it returns non-null. Otherwise it builds one
     * VariableInfo per declared tag variable, or returns an empty array when there are none. The
     * name comes either from the given name or from a static attribute value.
     */
    private VariableInfo[] getTagVariableInfos(Node.Tag tag, TagData tagData) {
        TagInfo tagInfo = tag.getTagInfo();

        VariableInfo[] varInfos = tagInfo.getVariableInfo(tagData);
        if (varInfos != null) {
            return varInfos;
        }

        TagVariableInfo[] tagVarInfos = tagInfo.getTagVariableInfos();
        if (tagVarInfos == null) {
            return new VariableInfo[0];
        }

        varInfos = new VariableInfo[tagVarInfos.length];
        for (int i = 0; i < varInfos.length; i++) {
            TagVariableInfo tvi = tagVarInfos[i];
            String varName = null;
            if (tvi.getNameFromAttribute() != null) {
                String attName = tvi.getNameFromAttribute();
                Node.Attribute varNameAttr = tag.getAttributeNode(attName);
                // After these errors varName stays null, and a VariableInfo with a null name is
                // still created at this index, so the array length always equals the declaration
                // count.
                if (varNameAttr == null) {
                    log.error(tag.getLocation(), "JSP_NO_NAME_FROM_ATTRIBUTE",
                              attName);
                    // ignored
                } else if (varNameAttr.isDynamicValue()) {
                    log.error(tag.getLocation(), "JSP_STATIC_VALUE_ONLY",
                              tag.getTagName(), attName);
                    // ignored
                } else {
                    varName = varNameAttr.getValue();
                }
            } else {
                varName = tvi.getNameGiven();
                assert varName != null;
            }
            // Example: a variable name of "1x" is reported, but it is still used.
            if (varName != null && ! isJavaIdentifier(varName)) {
                log.error(tag.getLocation(), "JSP_BAD_VARIABLE_NAME", varName);
                // ignored
            }
            varInfos[i] = new VariableInfo(
                varName, tvi.getClassName(), tvi.getDeclare(), tvi.getScope());
        }
        return varInfos;
    }

    /**
     * Turns a jsp:attribute element into an attribute value. After checking placement, it strips
     * its own name, trim and omit attributes, and stores them as properties. It then collapses the
     * children into a string value when possible; in that case the children are removed and the
     * location moves to where the first child was.
     */
    @Override
    public void visit(Node.Attribute node) {
        Node parent = node.getParent();
        if (parent == null || parent.isType(Node.ROOT)) {
            log.error(node.getLocation(), "JSP_ATTRIBUTE_IN_ROOT");
        } else if (parent.isType(Node.ATTRIBUTE)) {
            log.error(node.getLocation(), "JSP_ATTRIBUTE_IN_ATTRIBUTE");
        } else if (parent.isType(Node.JSP_BODY)) {
            log.error(node.getLocation(), "JSP_ATTRIBUTE_IN_BODY");
        } else if (parent.isType(Node.DOCUMENT_TEMPLATE)) {
            log.error(node.getLocation(), "JSP_ATTRIBUTE_IN_DOC_TEMPLATE");
        }

        String name = node.getAttribute("name");
        String trim = node.getAttribute("trim");
        Node.Attribute omit = node.getAttributeNode("omit");
        node.removeAttributeNode("name");
        node.removeAttributeNode("trim");
        node.removeAttributeNode("omit");

        node.setName(name);
        // A missing trim means true. A value other than "true" or "false" is reported and leaves
        // trim as it was.
        if (trim == null || trim.equals("true")) {
            node.setTrim(true);
        } else if (trim.equals("false")) {
            node.setTrim(false);
        } else {
            log.error(node.getLocation(), "JSP_ILLEGAL_BOOLEAN_VALUE", "trim");
        }
        node.setOmit(omit);

        String value = collapse(node);
        if (value != null) {
            node.setValue(value);
            if (node.getFirstChild() != null) {
                node.setLocation(node.getFirstChild().getLocation());
            }
            node.removeChildren();
        }
    }

    /**
     * Trims leading and trailing template text when trim is set, removing text nodes that become
     * empty. It returns "" when no children are left. Only text and EL children are concatenated.
     * A single expression child becomes a "<%=...%>" string, which validateTag types as SCRIPTLET.
     * Any other mix returns null, so the children stay and the attribute becomes ACTION.
     */
    private String collapse(Node.Attribute att) {
        if (att.getTrim()) {
            Node kid = att.getFirstChild();
            // Example with trim: children "  a ", EL, " ". ltrim turns the first child into "a ".
            // From the end, rtrim empties " ", which is removed, and the EL node stops the loop.
            while (kid != null) {
                Node next = kid.getNextSibling();
                if (!kid.isType(Node.TEMPLATE_TEXT)) {
                    break;
                }
                Node.Text text = (Node.Text) kid;
                text.ltrim();
                if (text.getTextLength() != 0) {
                    break;
                }
                att.removeChild(text);
                kid = next;
            }
            kid = att.getLastChild();
            while (kid != null) {
                Node prev = kid.getPreviousSibling();
                if (!kid.isType(Node.TEMPLATE_TEXT)) {
                    break;
                }
                Node.Text text = (Node.Text) kid;
                text.rtrim();
                if (text.getTextLength() != 0) {
                    break;
                }
                att.removeChild(text);
                kid = prev;
            }
        }

        if (att.isEmpty()) {
            return "";
        }

        // <jsp:attribute>tex<![CDATA[t1]]>t2${expr}<%=expr%>tex</jsp:attribute>

        boolean textOnly = true;
        StringBuffer text = new StringBuffer();

        for (Node kid = att.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (kid.isType(Node.TEMPLATE_TEXT)) {
                text.append(((Node.Text)kid).getText());
            } else if (kid.isType(Node.EL_EXPRESSION)) {
                text.append(((Node.EL)kid).getScript());
            } else {
                textOnly = false;
                break;
            }
        }

        if (textOnly) {
            String value = text.toString();
            if (att.getTrim()) {
                // The joined text is trimmed again, so spaces left inside the edge text nodes by
                // the EL boundaries are also removed.
                value = value.trim();
            }
            return value;
        }

        Node firstChild = att.getFirstChild();
        assert(firstChild != null);
        if (firstChild.isType(Node.EXPRESSION) &&
            firstChild.getNextSibling() == null) {
            return "<%="+((Node.Expression)firstChild).getScript()+"%>";
        }

        return null;
    }

    /**
     * jsp:body is valid only directly inside an action; the three placements checked here are
     * reported.
     */
    @Override
    public void visit(Node.Body node) {
        Node parent = node.getParent();
        if (parent == null || parent.isType(Node.ROOT)) {
            log.error(node.getLocation(), "JSP_BODY_IN_ROOT");
        } else if (parent.isType(Node.ATTRIBUTE)) {
            log.error(node.getLocation(), "JSP_BODY_IN_ATTRIBUTE");
        } else if (parent.isType(Node.JSP_BODY)) {
            log.error(node.getLocation(), "JSP_BODY_IN_BODY");
        }
    }

    /**
     * An empty flush is normalised to "false" and written back to the node. Any remaining value
     * other than "true" or "false" is reported.
     */
    @Override
    public void visit(Node.Include node) {
        String value = node.getAttribute("flush");
        if (value != null && value.equals("")) {
            value = "false";
            node.setAttribute("flush", "false");
        }
        if (value != null &&
            !value.equals("true") &&
            !value.equals("false")) {
            log.error(node.getLocation(), "JSP_INCLUDE_ILLEGAL_FLUSH_VALUE", value);
        }
    }

    @Override
    public void visit(Node.Forward node) {
        // do nothing
    }

    /**
     * A jsp:param inside the jsp:body of an include, forward or params element is judged by that
     * element, so the jsp:body level is skipped.
     */
    @Override
    public void visit(Node.Param node) {
        Node parent = node.getParent();
        if (parent != null && parent.isType(Node.JSP_BODY)) {
            parent = parent.getParent();
        }
        if (parent == null ||
            !(parent.isType(Node.JSP_INCLUDE) ||
              parent.isType(Node.JSP_FORWARD) ||
              parent.isType(Node.JSP_PARAMS))) {
            log.error(node.getLocation(), "JSP_PARAM_BAD_PARENT");
        }
    }

    /**
     * Must sit inside jsp:plugin, looking through one jsp:body level. Its children may only be
     * jsp:param or empty template text.
     */
    @Override
    public void visit(Node.Params node) {
        Node parent = node.getParent();
        if (parent != null && parent.isType(Node.JSP_BODY)) {
            parent = parent.getParent();
        }
        if (parent == null ||
            !(parent.isType(Node.JSP_PLUGIN))) {
            log.error(node.getLocation(), "JSP_PARAMS_BAD_PARENT");
        }
        for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            switch (kid.getType()) {
            case Node.TEMPLATE_TEXT:
                if (!kid.isEmpty()) {
                    log.error(kid.getLocation(), "JSP_TEXT_NOT_ALLOWED");
                }
                break;
            case Node.JSP_PARAM:
                // do nothing
                break;
            default:
                log.error(kid.getLocation(),
                          "JSP_TAG_NOT_ALLOWED", kid.getTagName());
            }
        }
    }

    /**
     * The scope defaults to "page" when absent, so only an explicit bad value is reported. A
     * missing class and type, or class together with beanName, are errors.
     */
    @Override
    public void visit(Node.UseBean node) {
        String type = node.getAttribute("type");
        String className = node.getAttribute("class");
        String scope = node.getAttribute("scope", "page");
        if (className == null && type == null) {
            log.error(node.getLocation(), "JSP_USEBEAN_NO_TYPE_OR_CLASS");
        }
        if (className != null && node.getAttributeNode("beanName") != null) {
            log.error(node.getLocation(), "JSP_USEBEAN_BOTH_TYPE_AND_BEANNAME");
        }
        if (
		    !scope.equals("page") &&
			!scope.equals("request") &&
			!scope.equals("session") &&
			!scope.equals("application")) {
            log.error(node.getLocation(), "JSP_ILLEGAL_SCOPE_VALUE", "jsp:useBean", scope);
        }
    }

    @Override
    public void visit(Node.GetProperty node) {
        // do nothing
    }

    /**
     * param and value cannot both be given; having neither is not checked here.
     */
    @Override
    public void visit(Node.SetProperty node) {
        Node.Attribute param = node.getAttributeNode("param");
        Node.Attribute value = node.getAttributeNode("value");
        if (param != null && value != null) {
            log.error(node.getLocation(), "JSP_SETPROPERTY_BOTH_PARAM_AND_VALUE");
        }
    }

    /**
     * A missing type is not reported here; only a present value other than "applet" or "bean" is.
     */
    @Override
    public void visit(Node.Plugin node) {
        String type = node.getAttribute("type");
        if (type != null) {
	    if (type.equals("applet") || type.equals("bean")) {
		// do nothing
	    } else {
		log.error(node.getLocation(), "JSP_PLUGIN_BAD_TYPE_ATTRIBUTE");
	    }
        }
    }

    /**
     * Same placement rule as jsp:params: the parent, looking through one jsp:body level, must be
     * jsp:plugin.
     */
    @Override
    public void visit(Node.Fallback node) {
        Node parent = node.getParent();
        if (parent != null && parent.isType(Node.JSP_BODY)) {
            parent = parent.getParent();
        }
        if (parent == null ||
            !(parent.isType(Node.JSP_PLUGIN))) {
            log.error(node.getLocation(), "JSP_FALLBACK_BAD_PARENT");
        }
    }

    /**
     * These tag-file actions are rejected unconditionally at this level.
     */
    @Override
    public void visit(Node.Invoke node) {
        log.error(node.getLocation(), "JSP_ILLEGAL_USE_TAG_FILE_ACTION", "jsp:invoke");
    }

    @Override
    public void visit(Node.DoBody node) {
        log.error(node.getLocation(),  "JSP_ILLEGAL_USE_TAG_FILE_ACTION", "jsp:doBody");
    }

    @Override
    public void visit(Node.Element node) {
        // do nothing
    }

    /**
     * Takes the name attribute out of the map and stores it separately with setNameAttribute.
     * Every other attribute left in the map is reported as invalid. A missing or empty name is an
     * error and stops here. The name value is typed as SCRIPTLET, EVAL_EL or LITERAL; #{} is not
     * recognised for it.
     */
    public void validateElementAction(Node.Element node) {
        Node.Attribute name = node.getAttributeNode("name");
        node.removeAttributeNode("name");

        for (String unknownName: node.getAttributeNames()) {
            log.error(node.getLocation(), "JSP_INVALID_ATTRIBUTE",
                      "jsp:element", unknownName);
        }

        if (name == null || name.getValue().length() == 0) {
            log.error(node.getLocation(), "JSP_REQUIRED_ATTRIBUTE",
                      "jsp:element", "name");
            return;
        }

        // The name here comes from the start tag, so it is expected to have no child nodes.
        assert(name.getFirstChild() == null);
        if (isScriptingExpression(name.getValue())) {
            name.setValueType(Node.Attribute.SCRIPTLET);
        } else if (isELExpression(name.getValue())) {
            name.setValueType(Node.Attribute.EVAL_EL);
        } else {
            name.setValueType(Node.Attribute.LITERAL);
        }

        node.setNameAttribute(name);
    }

    /**
     * jsp:root is allowed only in XML syntax, as a direct child of the outer root or of the
     * current include's root. A version, when given, must be one of the four listed values.
     */
    @Override
    public void visit(Node.JspRoot node) {
        if (!context.isXmlFormed()) {
            log.error(node.getLocation(), "JSP_ILLEGAL_USE_XML_FORMED_ACTION", "jsp:root");
            return;
        }
        if (node.getParent() != root && node.getParent() != inner) {
            log.error(node.getLocation(), "JSP_ROOT_NOT_IN_ROOT");
        }
        String version = node.getAttribute("version");
        if (version != null &&
            !version.equals("1.2") &&
            !version.equals("2.0") &&
            !version.equals("2.1") &&
            !version.equals("2.2")) {
            log.error(node.getLocation(), "JSP_ROOT_ILLEGAL_VERSION_VALUE", version);
        }
    }

    /**
     * The first valid jsp:output is stored on root. Later ones are merged into it or compared with
     * it. Omit-xml-declaration is compared as a boolean, so "yes" and "true" agree. Doctype
     * attributes must match, but a later element may fill them in when the first one had no
     * doctype-system.
     */
    @Override
    public void visit(Node.JspOutput node) {
        if (!context.isXmlFormed()) {
            log.error(node.getLocation(), "JSP_ILLEGAL_USE_XML_FORMED_ACTION", "jsp:output");
            return;
        }
        String omitXmlDecl = node.getAttribute("omit-xml-declaration");
        String doctypeRoot = node.getAttribute("doctype-root-element");
        String doctypePublic = node.getAttribute("doctype-public");
        String doctypeSystem = node.getAttribute("doctype-system");

        Node.JspOutput former = root.getJspOutput();
        boolean bad = false;
        if (! node.isEmpty()) {
            log.error(node.getLocation(), "JSP_TAG_EMPTY_BODY_CONTENT", "jsp:output");
            bad = true;
        }
        if (omitXmlDecl != null) {
            if (omitXmlDecl.equals("yes") || omitXmlDecl.equals("true")) {
                node.omitXmlDecl = true;
            } else if (omitXmlDecl.equals("no") || omitXmlDecl.equals("false")) {
                node.omitXmlDecl = false;
            } else {
                log.error(node.getLocation(), "JSP_OUTPUT_ILLEGAL_OMIT_XML_DECL_VERSION");
                bad = true;
            }
            // A later jsp:output may supply omit-xml-declaration when the stored one lacked it;
            // otherwise a differing value is an error.
            if (former != null) {
                if (former.getAttribute("omit-xml-declaration") == null) {
                    former.setAttribute("omit-xml-declaration", omitXmlDecl);
                    former.omitXmlDecl = node.omitXmlDecl;
                } else if (former.omitXmlDecl != node.omitXmlDecl) {
                    log.error(node.getLocation(), "JSP_OUTPUT_ATTRIBUTE_MULTI_OCCUR",
                              "omit-xml-declaration");
                    bad = true;
                }
            }
        }

        if (doctypeSystem != null) {
            if (doctypeRoot == null) {
                log.error(node.getLocation(), "JSP_OUTPUT_HAS_SYSTEM_ATTRIBUTE",
                          "doctype-root-element");
                // This return also skips the registration at the end, so a first jsp:output with
                // doctype-system but no root element is never stored.
                return;
            }
            if (former != null) {
                String formerRoot = former.getAttribute("doctype-root-element");
                String formerSystem = former.getAttribute("doctype-system");
                String formerPublic = former.getAttribute("doctype-public");
                // The stored element had no doctype, so this one's three doctype values are copied
                // onto it.
                if (formerSystem == null) {
                    former.setAttribute("doctype-root-element", doctypeRoot);
                    former.setAttribute("doctype-system", doctypeSystem);
                    former.setAttribute("doctype-public", doctypePublic);
                    return;
                } else {
                    if (!doctypeSystem.equals(formerSystem)) {
                        log.error(node.getLocation(), "JSP_OUTPUT_ATTRIBUTE_MULTI_OCCUR",
                                  "doctype-system");
                        bad = true;
                    }
                    if (!doctypeRoot.equals(formerRoot)) {
                        log.error(node.getLocation(), "JSP_OUTPUT_ATTRIBUTE_MULTI_OCCUR",
                                  "doctype-root-element");
                        bad = true;
                    }
                    // Absence counts as a value: a public id present on one element but not the
                    // other is reported.
                    if ((doctypePublic == null && formerPublic != null) ||
                        (doctypePublic != null && !doctypePublic.equals(formerPublic))) {
                        log.error(node.getLocation(), "JSP_OUTPUT_ATTRIBUTE_MULTI_OCCUR",
                                  "doctype-public");
                        bad = true;
                    }
                }
            }
        } else {
            if (doctypeRoot != null) {
                log.error(node.getLocation(), "JSP_OUTPUT_NO_SYSTEM_ATTRIBUTE",
                          "doctype-root-element");
                bad = true;
            }
            if (doctypePublic != null) {
                log.error(node.getLocation(), "JSP_OUTPUT_NO_SYSTEM_ATTRIBUTE",
                          "doctype-public");
                bad = true;
            }
        }
        // Only a first jsp:output without errors becomes the stored one; later ones never replace
        // it.
        if (!bad && former == null) {
            root.setJspOutput(node);
        }
    }

    /**
     * jsp:text may hold only template text and EL; every other child is reported by its tag name.
     */
    @Override
    public void visit(Node.JspText node) {
        for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (!(kid.isType(Node.TEMPLATE_TEXT) || kid.isType(Node.EL_EXPRESSION))) {
                log.error(kid.getLocation(), "JSP_TAG_NOT_ALLOWED", kid.getTagName());
            }
        }
    }

    /**
     * Runs the validator of each loaded library. The page data is built from root only once, and
     * only if some library has a validator. Each message's id is mapped back to a node location
     * when such a node exists; otherwise the error is logged with a null location.
     */
    public void validateTree() throws IOException {
        PageData pageData = null;
        for (TagLibraryInfoImpl taglib: taglibsByURI.values()) {
            TagLibraryValidator validator = taglib.getValidator();
            if (validator != null) {
                if (pageData == null) {
                    pageData = PageDataImpl.getPageData(root);
                }
                ValidationMessage[] messages = validator.validate(
                    taglib.getPrefixString(), taglib.getURI(), pageData);
                if (messages != null) {
                    for (ValidationMessage msg: messages) {
                        Location loc = null;
                        if (msg.getId() != null) {
                            Node node = root.getNodeByJspId(msg.getId());
                            if (node != null) {
                                loc = node.getLocation();
                            }
                        }
                        log.rawError(loc, msg.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Applies the Character identifier rules: the empty string is false, and keywords are not
     * checked, so "class" returns true.
     */
    public static boolean isJavaIdentifier(String name) {
        if (name.length() == 0) {
            return false;
        }

        if (!Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }

        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }

        return true;
    }


    /**
     * Requires the whole string to be one expression: "<%=x%>" is true, while " <%=x%>" and
     * "a<%=x%>" are false.
     */
    public static boolean isScriptingExpression(String expr) {
        return expr.startsWith("<%=") && expr.endsWith("%>");
    }

    /**
     * Scans left to right, skipping the character after each backslash, and the first unescaped ${
     * or #{ decides. Examples: "a${b}" is true, "\${b}" is false, and "#{a}${b}" is false.
     */
    public final static boolean isELExpression(String expr) {
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '$') {
                if (i+1 < expr.length() && expr.charAt(i+1) == '{') {
                    return true;
                }
            } else if (c == '#') {
                if (i+1 < expr.length() && expr.charAt(i+1) == '{') {
                    return false;
                }
            } else if (c == '\\') {
                i++;
            }
        }

        return false;
    }

    /**
     * Mirror of isELExpression with the roles of ${ and #{ swapped: "#{a}" is true, and "${a}#{b}"
     * is false.
     */
    public final static boolean isDeferredELExpression(String expr) {
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '#') {
                if (i+1 < expr.length() && expr.charAt(i+1) == '{') {
                    return true;
                }
            } else if (c == '$') {
                if (i+1 < expr.length() && expr.charAt(i+1) == '{') {
                    return false;
                }
            } else if (c == '\\') {
                i++;
            }
        }

        return false;
    }
}
