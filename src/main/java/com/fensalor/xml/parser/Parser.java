/*
 * Parses XML from a SAX InputSource and reports what it finds to the registered SAX handlers, with
 * or without DTD validation. Input comes through a stack of EntityReader objects held in `in`: the
 * document reader is at the bottom, each entity or parameter-entity expansion pushes a new reader,
 * and the scanners pop a reader when it runs out. parse() runs the whole document in one call
 * through scanDocument, while open(), repeated nextContent() calls and close() drive the same
 * scanners one event at a time. DTD declarations fill shared maps of entities, parameter entities,
 * element and attribute declarations and notations; start tags, entity references and validation
 * then read those maps. Names are pooled through strPool, so most maps are identity-keyed and
 * names are often compared with ==.
 */
package com.fensalor.xml.parser;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Serves both as the SAX XMLReader and as the Locator given to handlers and error reports, so
 * every reported position is that of the reader on top of the input stack at that moment.
 */
public class Parser implements XMLReader, Locator {

    /**
     * Top of the input-reader stack, null outside a parse. Every scanner reads through this field,
     * so assigning it on a push or pop switches the source of all following reads.
     */
    private EntityReader in;
    private ContentHandler contentHandler;
    private DTDHandler dtdHandler;
    private ErrorHandler errorHandler;
    private EntityResolver resolver;
    private DeclHandler declHandler;
    private LexicalHandler lexicalHandler;
    /**
     * Loaded by getErrorMessage on first use and then kept for the parser's lifetime.
     */
    private ResourceBundle messages;

    // Properties.
    private boolean validation = false;
    private boolean namespaceAware = false;
    private boolean namespacePrefixes = false;
    /**
     * Both external-entity flags start true and can only be changed between parses; when false,
     * the matching references are reported through skippedEntity instead of being read.
     */
    private boolean externalGeneralEntities = true;
    private boolean externalParameterEntities = true;

    // Declaration
    private String version;
    private String encoding;
    private boolean standalone;
    /**
     * standalone holds the declared value and standaloneSet tells whether the declaration was
     * present, because a missing declaration also leaves standalone false.
     */
    private boolean standaloneSet;

    /**
     * Root name from the DOCTYPE; during validation the root element's pooled name is compared
     * against it by identity.
     */
    private String rootElementName;
    /**
     * Identity-keyed tables, so every key must come from strPool; init() clears them and reseeds
     * the predefined entities before each parse.
     */
    private Map<String, EntityDecl> entities = new IdentityHashMap<String, EntityDecl>(17);
    private Map<String, EntityDecl> params = new IdentityHashMap<String, EntityDecl>(17);
    private Map<String, ElementDecl> elements = new IdentityHashMap<String, ElementDecl>(37);
    /**
     * Values are an ExternalEntity for a declared notation or a LocatorImpl marking where an
     * undeclared one was referenced; scanDoctypeDecl reports leftover locators and then empties
     * the map.
     */
    private Map<String, Object> notations = new IdentityHashMap<String, Object>(7);
    /**
     * Keyed by value, not identity: a String value means the ID was declared, a Locator means an
     * IDREF named it before any declaration, and endDocument reports the Locators that remain.
     */
    private Map<String, Object> ids = new HashMap<String, Object>(7);

    /**
     * Set by parse() and open(), cleared by scanDocument's finally block or by close(); the
     * property setters refuse changes while it is true.
     */
    private boolean parseInProgress;
    /**
     * One of the *_STATE constants; only the step-wise nextContent API reads it.
     */
    private int state;
    private boolean scannedDTD;
    private boolean inExternalSubset;
    /**
     * True while an entity value or attribute value literal is read, which stops
     * checkForPEReference from padding parameter-entity text with spaces.
     */
    private boolean inLiteral;
    /**
     * Set after a start tag that ends in /> so that the next scanContent call reports the matching
     * end element before reading more input.
     */
    private boolean inEmptyTag;

    /**
     * Innermost open element; each Element links to its parent, so this field heads the
     * open-element stack.
     */
    private Element topElement;
    private int elementDepth;
    /**
     * Head of a free list of finished Element objects linked through parent; newElement takes from
     * it before allocating.
     */
    private Element freeElement;
    private StringPool strPool;
    /**
     * Scratch buffer for a character reference in content: one slot for a BMP character, two for a
     * surrogate pair.
     */
    private char[] tmpChar = new char[2];
    /**
     * Reused for every start tag, so the attributes given to startElement are only valid until the
     * next tag is scanned.
     */
    private AttributesImpl tmpAtts = new AttributesImpl();
    private SBuf tmpBuf = new SBuf();

    /**
     * The replacement text of amp and lt is itself a character reference, so the '&' or '<' it
     * yields is read as a character reference and treated as data, not markup; the other three map
     * straight to their character.
     */
    private static final InternalEntity amp = new InternalEntity("amp", "&#38;".toCharArray());
    private static final InternalEntity lt = new InternalEntity("lt", "&#60;".toCharArray());
    private static final InternalEntity gt = new InternalEntity("gt", ">".toCharArray());
    private static final InternalEntity quot = new InternalEntity("quot", "\"".toCharArray());
    private static final InternalEntity apos = new InternalEntity("apos", "'".toCharArray());
    /**
     * Nameless one-space entity pushed around parameter-entity expansions that occur outside
     * literals.
     */
    private static final InternalEntity space = new InternalEntity(null, " ".toCharArray());

    /**
     * Pooled anew in init() for each parse so that namespace checks in startElement can compare
     * prefixes against them with ==.
     */
    private String DEFAULT_NS_PREFIX;
    private String NULL_NS_URI;
    private String XML_NS_PREFIX;
    private String XML_NS_URI;
    private String XMLNS_ATTRIBUTE;
    private String XMLNS_ATTRIBUTE_NS_URI;

    /**
     * SAX feature and property identifiers; getFeature, setFeature, getProperty and setProperty
     * match incoming names against these with equals.
     */
    private static final String FEATURES = "http://xml.org/sax/features/";
    private static final String PROPERTIES = "http://xml.org/sax/properties/";
    private static final String HANDLERS = "http://xml.org/sax/handlers/";
    private static final String VALIDATION = FEATURES + "validation";
    private static final String NAMESPACES = FEATURES + "namespaces";
    private static final String NAMESPACE_PREFIXES = FEATURES + "namespace-prefixes";
    private static final String EXTERNAL_GENERAL = FEATURES + "external-general-entities";
    private static final String EXTERNAL_PARAMETER = FEATURES + "external-parameter-entities";
    private static final String DECL_HANDLER = PROPERTIES + "declaration-handler";
    private static final String LEXICAL_HANDLER = PROPERTIES + "lexical-handler";
    /**
     * Older handler identifiers, accepted as aliases of the two standard properties.
     */
    private static final String DECL_HANDLER_BETA = HANDLERS + "DeclHandler";
    private static final String LEXICAL_HANDLER_BETA = HANDLERS + "LexicalHandler";

    /**
     * Positions of the step-wise parse: before the XML declaration, in the prolog, inside the root
     * element, after it, and done.
     */
    private static final int INITIAL_STATE = 0;
    private static final int PROLOG_STATE = 1;
    private static final int CONTENT_STATE = 2;
    private static final int EPILOG_STATE = 3;
    private static final int FINISHED_STATE = 4;

    // Event codes returned by nextContent()
    private static final int START_ELEMENT = 1;
    private static final int END_ELEMENT = 2;
    private static final int PI = 3;
    private static final int CHARACTERS = 4;
    private static final int COMMENT = 5;
    private static final int START_DOCUMENT = 7;
    private static final int END_DOCUMENT = 8;
    private static final int DTD = 11;
    private static final int CDATA_SECTION = 12;

    /**
     * Flags for checkForPEReference: IGNORE_SPACE makes spaces optional and REQUIRE_SPACE makes a
     * missing space fatal.
     */
    static final int IGNORE_SPACE = 0;
    static final int PRESERVE_SPACE = 1;
    static final int REQUIRE_SPACE = 2;

    /** Name of base resource bundle name, in standard locations */
    private static final String RESOURCE_BUNDLE_NAME = "com.fensalor.xml.parser.resources.Messages";


    //-------------------- Properties --------------------

    /**
     * Set whether to allow validation.
     * @param      validation   enable DTD validation
     * @exception  SAXNotSupportedException   when parsing in progress
     */
    public void setValidation(boolean validation) throws SAXNotSupportedException {
        // A change during a parse is refused because the scanners consult the flag throughout; the
        // other setters keep the same rule.
        if (parseInProgress)
            throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
        this.validation = validation;
    }

    /**
     * Return whether to allow validation.
     * @return     the validation mode
     */
    public boolean getValidation() {
        return validation;
    }

    /**
     * Set whether to allow namespaces.
     * @param      awareness   enable namespace awareness
     * @exception  SAXNotSupportedException   when parsing in progress
     */
    public void setNamespaceAware(boolean awareness) throws SAXNotSupportedException {
        if (parseInProgress)
            throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
        namespaceAware = awareness;
    }

    /**
     * Return whether to allow namespaces.
     * @return     the namespace awareness
     */
    public boolean getNamespaceAware() {
        return namespaceAware;
    }

    /**
     * Set whether to report prefixes.
     * @param      prefixes   enable XML namespace prefixes
     * @exception  SAXNotSupportedException when parsing in progress
     */
    public void setNamespacePrefixes(boolean prefixes) throws SAXNotSupportedException {
        if (parseInProgress)
            throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
        namespacePrefixes = prefixes;
    }

    /**
     * Return whether to report prefixes.
     * @return     the prefix reporting mode
     */
    public boolean getNamespacePrefixes() {
        return namespacePrefixes;
    }


    //-------------------- XMLReader --------------------


    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        // An unknown feature name throws SAXNotRecognizedException rather than returning false.
        if (name.equals(VALIDATION))
            return getValidation();
        if (name.equals(NAMESPACES))
            return getNamespaceAware();
        if (name.equals(NAMESPACE_PREFIXES))
            return getNamespacePrefixes();
        if (name.equals(EXTERNAL_GENERAL))
            return externalGeneralEntities;
        if (name.equals(EXTERNAL_PARAMETER))
            return externalParameterEntities;
        throw new SAXNotRecognizedException(name);
    }

    /**
     * The two external-entity features are checked against parseInProgress here, the same guard
     * the other setters apply inside themselves.
     */
    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.equals(VALIDATION))
            setValidation(value);
        else if (name.equals(NAMESPACES))
            setNamespaceAware(value);
        else if (name.equals(NAMESPACE_PREFIXES))
            setNamespacePrefixes(value);
        else if (name.equals(EXTERNAL_GENERAL)) {
            if (parseInProgress)
                throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
            externalGeneralEntities = value;
        } else if (name.equals(EXTERNAL_PARAMETER)) {
            if (parseInProgress)
                throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
            externalParameterEntities = value;
        } else
            throw new SAXNotRecognizedException(name);
    }

    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.equals(DECL_HANDLER) || name.equals(DECL_HANDLER_BETA))
            return getDeclHandler();
        if (name.equals(LEXICAL_HANDLER) || name.equals(LEXICAL_HANDLER_BETA))
            return getLexicalHandler();
        throw new SAXNotRecognizedException(name);
    }

    /**
     * The value is cast to the handler type, so a value of another type fails with
     * ClassCastException; handler setters do not check parseInProgress, so handlers may change
     * mid-parse.
     */
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.equals(DECL_HANDLER) || name.equals(DECL_HANDLER_BETA))
            setDeclHandler((DeclHandler)value);
        else if (name.equals(LEXICAL_HANDLER) || name.equals(LEXICAL_HANDLER_BETA))
            setLexicalHandler((LexicalHandler)value);
        else
            throw new SAXNotRecognizedException(name);
    }

    public void setEntityResolver(EntityResolver resolver) {
        this.resolver = resolver;
    }

    public EntityResolver getEntityResolver() {
        return resolver;
    }

    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setDeclHandler(DeclHandler handler) {
        declHandler = handler;
    }

    public DeclHandler getDeclHandler() {
        return declHandler;
    }

    public void setLexicalHandler(LexicalHandler handler) {
        lexicalHandler = handler;
    }

    public LexicalHandler getLexicalHandler() {
        return lexicalHandler;
    }


    //-------------------- Locator --------------------


    public String getPublicId() {
        // Position queries go to the reader on top of the stack, so inside an entity they describe
        // the entity rather than the document; with no reader open they return null or -1.
        return in == null ? null : in.getPublicId();
    }

    public String getSystemId() {
        return in == null ? null : in.getSystemId();
    }

    public int getLineNumber() {
        return in == null ? -1 : in.getLineNumber();
    }

    public int getColumnNumber() {
        return in == null ? -1 : in.getColumnNumber();
    }


    //-------------------- Parser --------------------


    public void parse(String uri) throws SAXException, IOException {
        parse(new InputSource(uri));
    }

    /**
     * init() runs before the reader is made because it resets in to null; parseInProgress is set
     * only once the document reader exists.
     */
    public void parse(InputSource input) throws SAXException, IOException {
        if (parseInProgress)
            throw new SAXException(getErrorMessage("XML-001", null));
        init();
        in = new EntityReader(this, input, null, null);
        parseInProgress = true;
        scanDocument();
    }

    /**
     * Starts an event-at-a-time parse: unlike parse(), nothing is scanned yet; callers then call
     * nextContent() until it returns END_DOCUMENT and finish with close().
     */
    void open(InputSource input) throws SAXException, IOException {
        if (parseInProgress)
            throw new SAXException(getErrorMessage("XML-001", null));
        init();
        in = new EntityReader(this, input, null, null);
        parseInProgress = true;
        state = INITIAL_STATE;
        scannedDTD = false;
    }

    /**
     * Returns one event code per call and advances state; each branch scans just enough input for
     * one event, and CONTENT_STATE hands off to scanContent while an element is open.
     */
    int nextContent() throws SAXException, IOException  {
        try {
            switch (state) {
            case INITIAL_STATE:
                // The XML declaration, if any, is read before startDocument, so getVersion and
                // getEncoding already have their values when START_DOCUMENT is returned.
                scanXmlDeclOrTextDecl(true);
                startDocument();
                state = PROLOG_STATE;
                return START_DOCUMENT;

            case PROLOG_STATE:
                // Each prolog call skips leading spaces and reports at most one comment, PI or
                // DOCTYPE; scannedDTD lets only the first DOCTYPE through, so a later one falls to
                // the root-element check.
                in.peekSpaces();
                if (scanComment(false)) return COMMENT;
                if (scanPI(false)) return PI;
                if (!scannedDTD && scanDoctypeDecl()) {
                    scannedDTD = true;
                    return DTD;
                }
                // peekChar consumes the '<' when it matches, so scanElement starts directly at the
                // root name; any other character here cannot begin the root.
                if (!in.peekChar('<'))
                    fatal("DOC-001");
                if (!scanElement())
                    fatal("DOC-001");
                state = CONTENT_STATE;
                return START_ELEMENT;

            case CONTENT_STATE:
                // elementDepth returns to zero only after the root's end tag, so the fall-through
                // to EPILOG_STATE happens on the call after END_ELEMENT for the root.
                if (elementDepth > 0) return scanContent();
                state = EPILOG_STATE;
                // fall through

            case EPILOG_STATE:
                in.peekSpaces();
                if (scanComment(false)) return COMMENT;
                if (scanPI(false)) return PI;
                // Only comments, PIs and spaces may follow the root; anything else left in the
                // input is fatal.
                if (!in.isEOF())
                    fatal("DOC-003");
                endDocument();
                state = FINISHED_STATE;
                // fall through

            case FINISHED_STATE:
            default:
                return END_DOCUMENT;
            }
        } catch (EndOfInputException e) {
            // Running out of input inside an entity and inside the document give different
            // messages; fatal always throws, so nothing after it runs.
            if (!in.isDocument())
                fatal("DOC-016", in.getName());
            else
                fatal("DOC-002");
            return END_DOCUMENT; // dead code
        }
    }

    /**
     * Pops every reader still on the stack, including entities left open by an error, and allows a
     * new parse to start.
     */
    void close() throws IOException {
        parseInProgress = false;
        while (in != null)
            in = in.pop();
    }


    //-------------------- Parse events --------------------


    /**
     * Return the version number that was specified as an XML declaration.
     * Does not exist unless there was such an XML declaration, and in some
     * cases (fatal errors) version info may not yet have been reported.
     */
    String getVersion() {
        return version;
    }

    /**
     * Return the encoding with which the document was encoded.  Does not
     * exist except as part of an XML declaration, and in some cases (fatal
     * errors) version info may not yet have been reported.
     */
    String getEncoding() {
        return encoding;
    }

    /**
     * Returns true if the document was standalone.
     */
    boolean isStandalone() {
        return standalone;
    }

    /**
     * Return true if the standalone attribute was specified.
     */
    boolean standaloneSet() {
        return standaloneSet;
    }

    /**
     * The namespace queries take their scope from topElement, so they need an open element and
     * throw IllegalStateException otherwise.
     */
    Namespaces getNamespaces() {
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        return topElement.getNamespaces();
    }


    String getNamespaceURI(String prefix) {
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        // The prefix is pooled first because the element's prefix map is identity-keyed; a null
        // prefix passes through and selects the default namespace.
        return topElement.getNamespaceURI(prefix == null ? null : strPool.add(prefix));
    }

    String getPrefix(String uri) {
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        return topElement.getPrefix(uri);
    }

    Iterator<String> getPrefixes(String uri) {
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        return topElement.getPrefixes(uri);
    }


    /**
     * Resets all per-document state so one parser object can be reused: declarations, IDs, the
     * element stack and flags are cleared and a fresh StringPool is created. The predefined
     * entities and namespace constants are added after the new pool exists because their keys must
     * be instances from that pool.
     */
    private void init() {
        this.in = null;
        this.version = null;
        this.encoding = null;
        this.standalone = false;
        this.standaloneSet = false;
        this.rootElementName = null;
        entities.clear();
        elements.clear();
        params.clear();
        notations.clear();
        ids.clear();
        this.topElement = null;
        elementDepth = 0;
        this.inExternalSubset = false;
        this.inLiteral = false;
        this.inEmptyTag = false;
        strPool = new StringPool();
        tmpAtts.clear();

        // Seeding the five predefined entities lets references to them use the same lookup as
        // declared ones; a later declaration of one of these names only warns and keeps the
        // built-in.
        entities.put(strPool.add("amp"), amp);
        entities.put(strPool.add("lt"), lt);
        entities.put(strPool.add("gt"), gt);
        entities.put(strPool.add("quot"), quot);
        entities.put(strPool.add("apos"), apos);
        this.DEFAULT_NS_PREFIX = strPool.add("");
        this.NULL_NS_URI = strPool.add("");
        this.XML_NS_PREFIX = strPool.add("xml");
        this.XML_NS_URI = strPool.add("http://www.w3.org/XML/1998/namespace");
        this.XMLNS_ATTRIBUTE = strPool.add("xmlns");
        this.XMLNS_ATTRIBUTE_NS_URI = strPool.add("http://www.w3.org/2000/xmlns/");
    }

    /**
     * Runs the whole grammar in one pass: prolog, the root element, content until the element
     * stack is empty, then trailing Misc, which must reach end of input.
     */
    private void scanDocument() throws SAXException, IOException {
        try {
            startDocument();
            scanProlog();
            if (!in.peekChar('<'))
                fatal("DOC-001");
            if (!scanElement())
                fatal("DOC-001");
            while (elementDepth > 0) scanContent();
            scanMisc();
            if (!in.isEOF()) fatal("DOC-003");
            endDocument();
        } catch (EndOfInputException e) {
            // An EndOfInputException is turned into a fatal error naming the entity when the
            // exhausted reader is not the document itself.
            if (!in.isDocument())
                fatal("DOC-016", in.getName());
            else
                fatal("DOC-002");
        }
        finally {
            // Runs even after a fatal error so the parser can be reused; popping to null releases
            // every open entity reader.
            parseInProgress = false;
            while (in != null) in = in.pop();
        }
    }

    /**
     * XMLDecl? Misc* (doctypedecl Misc*)? — scanDoctypeDecl returns false when no DOCTYPE is
     * present, so the second scanMisc simply finds nothing more.
     */
    private void scanProlog() throws SAXException, IOException {
        scanXmlDeclOrTextDecl(true);
        scanMisc();
        scanDoctypeDecl();
        scanMisc();
    }

    // [23] XMLDecl, [79] TextDecl
    private void scanXmlDeclOrTextDecl(boolean xmlDecl)
        throws SAXException, IOException {
        // Without a leading "<?xml" nothing is consumed; the same method reads text declarations
        // at the start of external entities when xmlDecl is false.
        if (!in.peek("<?xml"))
            return;
        String name = null;
        String version = null;
        String encoding = null;
        String standalone = null;
        // Reads name=value pairs while each is preceded by white space; the loop stops at the
        // first position with no space or no name, which must then be the closing ?>.
        while (in.peekSpaces() && (name = in.scanName(strPool)) != null) {
            in.peekSpaces();
            in.skipChar('=');
            in.peekSpaces();
            String value = in.scanQuotedString();
            if ("version".equals(name)) {
                // The order version, encoding, standalone is enforced by rejecting a
                // pseudo-attribute once any later one has been seen, which also rejects repeats.
                if (version != null || encoding != null || standalone != null)
                    fatal("XML-020");
// versionInfo ::= ' version ' Eq (' VersionNum ' | " VersionNum ")
// VersionNum ::= ([a-zA-Z0-9_.:] | '-')+
                int len = value.length();
                // Every character must be a letter, digit, '.', '_', '-' or ':'; a value that
                // passes but is neither 1.0 nor 1.1 is only a recoverable error.
                for (int i = 0; i < len; i++) {
                    char c = value.charAt(i);
                    if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
                        && c != '.' && c != '_' && c != '-' && c != ':')
                        fatal("XML-021");
                }
                if (!value.equals("1.0") && !value.equals("1.1")) error("XML-022");
                version = value;
            } else if ("encoding".equals(name)) {
                if (encoding != null || standalone != null)
                    fatal("XML-020");
// [81] EncodingDecl ::= S 'encoding' Eq ('"' EncName '"' | "'" EncName "'" )
// [80] EncName ::=  [A-Za-z] ([A-Za-z0-9._] | '-')*
                int len = value.length();
                // The first character must be a letter; from the second on, digits, '_', '-' and
                // '.' are also allowed. For "UTF-8" every test passes, while "8bit" fails at i =
                // 0, where the digit exception does not apply.
                for (int i = 0; i < len; i++) {
                    char c = value.charAt(i);
                    if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
                        && (i == 0 || ((c < '0' || c > '9') && c != '_' && c != '-' && c != '.')))
                        fatal("XML-023");
                }
                encoding = value;
// TextDecl only VersionInfo? EncodingDecl
            } else if (xmlDecl && "standalone".equals(name)) {
// [32] SDDecl ::= S 'standalone' Eq (("'" ('yes' | 'no') "'")
//   | ('"' ('yes' | 'no') '"'))
                if ("yes".equals(value)) {
                    // Only "yes" and "no" are accepted; standaloneSet records that the declaration
                    // was present either way.
                    this.standalone = true;
                    this.standaloneSet = true;
                } else if ("no".equals(value)) {
                    this.standalone = false;
                    this.standaloneSet = true;
                } else fatal("XML-024");
                // The local copy only serves the ordering check; the fields were set already.
                standalone = value;
            }
            else fatal("XML-025", name);
        }
        // An XML declaration needs a version and a text declaration needs an encoding; only the
        // XML declaration's values are stored in the fields.
        if (xmlDecl) {
            if (version == null)
                fatal("XML-026");
            this.version = version;
            this.encoding = encoding;
        } else {
            if (encoding == null)
                fatal("XML-027");
        }
        // Any declared version, from either kind of declaration, is passed on to the current
        // reader.
        if (version != null)
            in.setXmlVersion(version);
        in.skip("?>");
    }

    // [28] doctypedecl
    private boolean scanDoctypeDecl() throws SAXException, IOException {
        // Returns false without consuming anything when no DOCTYPE starts here; otherwise reads
        // the whole declaration, internal subset first and then any external subset.
        if (!in.peek("<!DOCTYPE"))
            return false;
        ExternalEntity extSubset = null;
        // A DOCTYPE needs white space and a root name; the external ID is optional, and
        // scanExternalID returns null when neither PUBLIC nor SYSTEM follows.
        if (!in.peekSpaces() || (rootElementName = in.scanName(strPool)) == null)
            fatal("DTD-001");
        if (in.peekSpaces()) {
            extSubset = scanExternalID();
            in.peekSpaces();
        }
        if (lexicalHandler != null) {
            if (extSubset == null) {
                lexicalHandler.startDTD(rootElementName, null, null);
            } else {
                lexicalHandler.startDTD(rootElementName, extSubset.publicId, extSubset.systemId);
            }
        }
        if (in.peekChar('[')) {
// [28b] intSubset ::= (markupdecl | DeclSep)*
// [28a] DeclSep ::= PEReference | S
            loop:
            while (true) {
                // Parameter-entity readers pushed inside the internal subset are popped when used
                // up; the end of the document reader instead falls through to the checks below.
                if (in.isEOF() && !in.isDocument()) {
                    in = in.pop();
                    continue;
                }
                if (scanConditionalSect()) continue;
                if (scanMarkupDecl()) continue;
                if (scanPEReference()) continue;
                if (in.peekSpaces()) continue;
                // peekChar consumes the ']' that closes the internal subset.
                if (in.peekChar(']'))
                    break loop;
                fatal("DTD-002");
            }
            in.peekSpaces();
        }
// [28]   doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S? ('[' (markupdecl | PEReference | S)* ']' S?)? '>'
        in.skipChar('>');
        // The external subset is read after the internal one, and since entity and attribute
        // declarations keep the first one seen, internal declarations take precedence.
        if (extSubset != null) {
            // "[dtd]" is the name scanExtSubset checks to choose its error message, and the name
            // passed to startEntity, endEntity and skippedEntity.
            extSubset.name = "[dtd]";
            if (externalParameterEntities)
                scanExtSubset(extSubset);
            else
                skippedEntity(extSubset.name);
        }
        if (lexicalHandler != null) {
            lexicalHandler.endDTD();
        }
// Notations that were referenced but never declared are still held
// as locators; report them now that the whole DTD has been read.
        if (validation) {
            for (String name : notations.keySet()) {
                Object value = notations.get(name);
                if (value instanceof Locator) {
                    String message = getErrorMessage("DTD-026", new Object[]{name});
                    SAXParseException x = new SAXParseException(message, (Locator)value);
                    if (errorHandler != null) {
                        errorHandler.error(x);
                    } else throw x;
                }
            }
        }
// free these now
        params.clear();
        // Unparsed entities keep the notation name in ExternalEntity.notation, so later checks
        // such as isUnparsedEntity do not need this map.
        notations.clear();
        return true;
    }

    // [75] ExternalID ::= 'SYSTEM' S SystemLiteral
    //                   | 'PUBLIC' S PubidLiteral S SystemLiteral
    private ExternalEntity scanExternalID() throws SAXException, IOException {
        // PUBLIC needs a public literal and then a system literal, SYSTEM only the system literal;
        // with neither keyword it returns null.
        String pubid = null;
        if (in.peek("PUBLIC")) {
            in.skipSpaces();
            pubid = scanPubidLiteral();
        } else if (!in.peek("SYSTEM")) {
            return null;
        }
        in.skipSpaces();
        String sysid = scanSystemLiteral();
        ExternalEntity retval = new ExternalEntity();
        retval.publicId = pubid;
        retval.systemId = sysid;
        return retval;
    }

    // [12] PubidLiteral ::= '"' PubidChar* '"' | "'" (PubidChar - "'")* "'"
    private String scanPubidLiteral() throws SAXException, IOException {
        // Checks each character against the PubidChar set and normalizes white space: inner runs
        // become one space, leading and trailing runs are dropped. For "  -//A  B " the result is
        // "-//A B".
        String s = in.scanQuotedString();
        // [13] PubidChar ::= #x20 | #xD | #xA | [a-zA-Z0-9] | [-'()+,./:=?;!*#@$_%]
        SBuf buf = new SBuf();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (" \r\n-'()+,./:=?;!*#@$_%0123456789".indexOf(c) == -1
                && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z'))
                fatal("XML-013", c);
            if (!EntityReader.isSpace(c)) buf.append(c);
            else if (buf.length() != 0) {
                // Skips the rest of the run; at end of string the trailing run is dropped,
                // otherwise one space is added and i is stepped back so the loop's i++ lands on
                // the next non-space character.
                do i++; while (i < s.length() && EntityReader.isSpace(s.charAt(i)));
                if (i == s.length()) break;
                buf.append(' ');
                i--;
            }
        }
        return buf.toString();
    }

    // [11] SystemLiteral ::= ('"' [^"]* '"') | ("'" [^']* "'")
    private String scanSystemLiteral() throws SAXException, IOException {
        // A literal counts as relative when it does not start with '/' and has no ':' before its
        // first '/'; it is then joined to the directory part of the current reader's system ID,
        // with backslashes turned into slashes. With base "dir/doc.xml", "sub/a.dtd" becomes
        // "dir/sub/a.dtd", while "c:/x" (colon before slash) is returned as is.
        String uri = in.scanQuotedString();
        int colon = uri.indexOf(':');
        int slash = uri.indexOf('/');
        if (slash != 0 && (colon == -1 || colon > slash)) {
            String baseURI = in.getSystemId();
            // A relative literal cannot be resolved without a base system ID, which is fatal.
            if (baseURI == null) fatal("XML-014", uri);
            else {
                baseURI = baseURI.replace('\\', '/');
                baseURI = baseURI.substring(0, baseURI.lastIndexOf('/') + 1);
                uri = baseURI + uri;
            }
        }
        return uri;
    }

    // [29] markupdecl ::= elementdecl | AttlistDecl | EntityDecl
    //                    | NotationDecl | PI | Comment
    private boolean scanMarkupDecl() throws SAXException, IOException {
        // Comments and PIs are tried first because they also start with '<'; after "<!" the
        // keyword selects the declaration scanner.
        if (scanComment(false)) return true;
        if (scanPI(false)) return true;
        if (!in.peek("<!")) return false;
        EntityReader start = in;
        String decl = in.scanName(strPool);
        if ("ELEMENT".equals(decl))
            scanElementDecl();
        else if ("ATTLIST".equals(decl))
            scanAttlistDecl();
        else if ("ENTITY".equals(decl))
            scanEntityDecl();
        else if ("NOTATION".equals(decl))
            scanNotationDecl();
        else fatal("DTD-002");
        // If the declaration ended in a different reader than it began in, a parameter entity was
        // not properly nested with it; this is only a validity error.
        if (validation && start != in)
            error("VAL-012");
        return true;
    }

    // [45] elementdecl ::= '<!ELEMENT' S Name S contentspec S? '>'
    private void scanElementDecl() throws SAXException, IOException {
        // Names are pooled, so the lookup finds a placeholder left by an earlier ATTLIST or by
        // scanElement, whose type is still UNKNOW; it is completed in place so its attributes stay
        // attached.
        checkForPEReference(REQUIRE_SPACE);
        String name;
        if ((name = in.scanName(strPool)) == null) fatal("DTD-005");
        ElementDecl element = elements.get(name);
        if (element != null) {
            if (element.type != ElementDecl.UNKNOW) {
// only the first one counts
                if (validation) error("DTD-003", name);
                // A repeated declaration is parsed into a detached object that is never stored, so
                // the first declaration stays in effect.
                element = new ElementDecl(name);
            }
        } else {
            element = new ElementDecl(name);
            elements.put(name, element);
        }
        // Kept so validation can detect a standalone document depending on an external-subset
        // declaration.
        element.fromExtSubset = inExternalSubset;
// [46] contentspec ::= 'EMPTY' | 'ANY' | Mixed | children
        checkForPEReference(REQUIRE_SPACE);
        // EMPTY and ANY come as names and a '(' starts Mixed or children. ignoreSpace is true for
        // EMPTY and children content, where white space between elements is not character data.
        String model = in.scanName(strPool);
        if (model != null) {
            if ("EMPTY".equals(model)) {
                element.type = ElementDecl.EMPTY;
                element.ignoreSpace = true;
            } else if ("ANY".equals(model)) {
                element.type = ElementDecl.ANY;
                element.ignoreSpace = false;
            } else fatal("DTD-006", model);
        } else if (in.peekChar('(')) {
            // begin is the reader that held the '('; the nested scanners compare it with the
            // reader at the closing ')' to check proper nesting.
            EntityReader begin = in;
            // buf rebuilds the model without white space or parameter references for declHandler,
            // so "( a , b )*" is reported as "(a,b)*".
            SBuf buf = new SBuf();
            buf.append('(');
            checkForPEReference(IGNORE_SPACE);
// [51] Mixed ::= '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*' | '(' S? '#PCDATA' S? ')'
            if (in.peek("#PCDATA")) {
                buf.append("#PCDATA");
                element.mixed = scanMixed(begin, buf);
                element.type = ElementDecl.MIXED;
                element.ignoreSpace = false;
            }
// [47] children ::= (choice | seq) ('?' | '*' | '+')?
            else {
                NFA start = scanCP(begin, buf);
                // The outer group may carry its own occurrence suffix; start.last then points at
                // the NFA's accepting node.
                start = scanOccurrence(start, start.last, buf);
                element.children = start;
                element.type = ElementDecl.CHILDREN;
                element.ignoreSpace = true;
            }
            model = buf.toString();
        } else fatal("DTD-004");
        if (declHandler != null) {
            declHandler.elementDecl(name, model);
        }
        checkForPEReference(IGNORE_SPACE);
        in.skipChar('>');
    }

    // [51] Mixed ::= '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*' | '(' S? '#PCDATA' S? ')'
    private String[] scanMixed(EntityReader begin, SBuf buf) throws SAXException, IOException {
        // "(#PCDATA)" and "(#PCDATA)*" both return null, which allows no child elements; ")*" is
        // tried before ")" so a trailing star is consumed.
        checkForPEReference(IGNORE_SPACE);
        if (in.peek(")*") || in.peek(")")) {
            buf.append(')');
            if (validation && begin != in) 
                error("VAL-013");
            return null;
        }
        // With names, each follows a '|' and the group must close with ")*"; the names are kept
        // for MixedValidator.
        ArrayList<String> v = new ArrayList<String>();
        while (in.peekChar('|')) {
            checkForPEReference(IGNORE_SPACE);
            String name;
            if ((name = in.scanName(strPool)) == null)
                fatal("DTD-007");
            v.add(name);
            buf.append('|').append(name);
            checkForPEReference(IGNORE_SPACE);
        }
        buf.append(")*");
        in.skip(")*");
        if (validation && begin != in) 
            error("VAL-013");
        return v.toArray(new String[v.size()]);
    }

// Children content models are compiled into an NFA with epsilon edges;
// element names label the edges, EPSILON marks the empty moves.

    static class NFA {
        /**
         * Edge label: an element name, or EPSILON for a move that reads no input; next and next2
         * are successors, next2 holding the second branch of a split or loop.
         */
        String edge;
        NFA next;
        NFA next2;
        /**
         * Set on a fragment's start node to point at its end node.
         */
        NFA last;
        static final String EPSILON = "<<EPSILON>>";
        
        NFA() { edge = EPSILON; }
        NFA(String element) { edge = element; }
    }

    // [48] cp ::= (Name | choice | seq) ('?' | '*' | '+')?
    // [49] choice ::= '(' S? cp ( S? '|' S? cp )+ S? ')'
    // [50] seq ::= '(' S? cp ( S? ',' S? cp )* S? ')'
    private NFA scanCP(EntityReader begin, SBuf buf)
        throws SAXException, IOException {
        // Builds a Thompson-style NFA for one parenthesized group and returns its start node with
        // last set to its single end node; type remembers the first connector seen, and mixing ','
        // and '|' in one group is fatal.
        NFA start = null;
        NFA end = null;
        NFA e2_start = null;
        NFA e2_end = null;
        char type = '\0';
        while (true) {
            String name = in.scanName(strPool);
            if (name != null) {
                buf.append(name);
                // A name becomes two nodes: one whose edge is the name, leading to an epsilon node
                // that ends the fragment.
                e2_start = new NFA(name);
                e2_end = e2_start.next = new NFA();
            } else if (in.peekChar('(')) {
                EntityReader next = in;
                buf.append('(');
                checkForPEReference(IGNORE_SPACE);
                // A nested group recurses with its own '(' reader for the nesting check.
                e2_start = scanCP(next, buf);
                e2_end = e2_start.last;
            } else {
                fatal("DTD-008");
            }
            e2_start = scanOccurrence(e2_start, e2_end, buf);
            e2_end = e2_start.last;
            if (type == '\0') {
                start = e2_start;
                end = e2_end;
            } else if (type == ',') {
                // Sequence: the current end node is overwritten with a copy of the next fragment's
                // start, fusing the two without an extra epsilon step; the old start node is no
                // longer reachable. In (a,b) the node after a takes over the b edge.
                end.edge = e2_start.edge;
                end.next = e2_start.next;
                end.next2 = e2_start.next2;
                end = e2_end;
            } else if (type == '|') {
                // Choice: a new epsilon start branches to the group built so far and to the new
                // fragment, and both ends feed a new epsilon end. In (a|b|c) each further
                // alternative wraps the previous result again.
                NFA temp = new NFA();
                temp.next = start;
                temp.next2 = e2_start;
                start = temp;
                temp = new NFA();
                end.next = temp;
                e2_end.next = temp;
                end = temp;
            }
            checkForPEReference(IGNORE_SPACE);
            // After each particle the next character must be a connector or ')'; readChar consumes
            // it.
            char c = in.readChar();
            if (c == '|' || c == ',') {
                buf.append(c);
                if (type != '\0' && type != c)
                    fatal("DTD-009", c, type);
                type = c;
                checkForPEReference(IGNORE_SPACE);
            } else if (c == ')') {
                buf.append(')');
                if (validation && begin != in) 
                    error("VAL-013");
                // Callers find the group's end node through start.last.
                start.last = end;
                return start;
            } else fatal("DTD-010", c);
        }
    }

    // [53] occurrence ::= ('?' | '*' | '+')?
    private NFA scanOccurrence(NFA start, NFA end, SBuf buf)
        throws SAXException, IOException {
        // Reads an optional ?, * or + directly after the particle with no white space skipped; any
        // other character is put back.
        checkForPEReference(NO_WHERE_SPACE);
        char c = in.readChar();
        if (c == '*' || c == '+' || c == '?') {
            buf.append(c);
            // Wraps the fragment in new epsilon start and end nodes: '?' and '*' add a bypass from
            // the new start to the new end, '*' and '+' add a loop from the old end back to the
            // old start. For a+ the path runs start, a, old end, new end, with the old end looping
            // back to a.
            NFA tmp_start = new NFA();
            NFA tmp_end = new NFA();
            tmp_start.next = start;
            end.next = tmp_end;
            if (c == '*' || c == '?')
                tmp_start.next2 = tmp_end;
            if (c == '*' || c == '+')
                end.next2 = start;
            start = tmp_start;
            end = tmp_end;
        } else {
            in.unreadChar();
        }
        start.last = end;
        return start;
    }

    // [52] AttlistDecl ::= '<!ATTLIST' S Name AttDef* S? '>'
    private void scanAttlistDecl() throws SAXException, IOException {
        // Any number of attribute definitions follow; each must be preceded by white space, and
        // '>' ends the list.
        checkForPEReference(REQUIRE_SPACE);
        String name;
        if ((name = in.scanName(strPool)) == null)
            fatal("DTD-012");
        // Attributes may be declared before their element, so an UNKNOW placeholder is stored and
        // later filled in by scanElementDecl.
        ElementDecl element = elements.get(name);
        if (element == null) {
            element = new ElementDecl(name);
            elements.put(name, element);
        }
        while (true) {
            // Flag 0 is IGNORE_SPACE: spaces are optional here and the return value tells whether
            // any were seen.
            boolean sawSpace = checkForPEReference(0);
            if (in.peekChar('>')) break;
            if (!sawSpace)
                fatal("DTD-031");
            scanAttDef(element);
        }
    }

    // [54] AttDef ::= S Name S AttType S DefaultDecl
    private void scanAttDef(ElementDecl element) throws SAXException, IOException {
        AttributeDecl att = new AttributeDecl();
        if ((att.name = in.scanName(strPool)) == null)
            fatal("DTD-013");
        att.fromExtSubset = inExternalSubset;
// [55] AttType ::= StringType | TokenizedType | EnumeratedType
        checkForPEReference(REQUIRE_SPACE);
        // A name here is a type keyword; otherwise '(' starts an enumeration of name tokens.
        String model = in.scanName(strPool);
        if (model != null) {
            att.type = AttributeDecl.forTypeName(model);
            if (att.type == -1) {
                fatal("DTD-015", model);
            }
            // The element remembers the name of its ID attribute; a second ID attribute on the
            // same element is a validity error.
            if (att.type == AttributeDecl.ID) {
                if (element.id != null && validation)
                    error("VAL-001");
                element.id = att.name;
            } else if (att.type == AttributeDecl.NOTATION) {
                ArrayList<String> v = new ArrayList<String>();
// [57] NotationType ::= 'NOTATION' S '(' S? Name (S? '|' S? Name)* S? ')'
                checkForPEReference(REQUIRE_SPACE);
                in.skipChar('(');
                do {
                    checkForPEReference(IGNORE_SPACE);
                    String token = in.scanName(strPool);
                    if (token == null) {
                        fatal("DTD-014");
                    }
                    v.add(token);
                    checkForPEReference(IGNORE_SPACE);
// the notation must be declared; hold a locator until it is
                    if (validation) {
                        // A notation not yet declared gets a locator placeholder; scanNotationDecl
                        // replaces it, and leftovers are reported at the end of the DTD.
                        if (notations.get(token) == null)
                            notations.put(token, new LocatorImpl(this));
                    }
                } while (in.peekChar('|'));
                in.skipChar(')');
                att.values = v.toArray(new String[v.size()]);
            }
        } else if (in.peekChar('(')) {
            ArrayList<String> v = new ArrayList<String>(); // just tokens
            do {
                checkForPEReference(IGNORE_SPACE);
// [59] Enumeration ::= '(' S? Nmtoken (S? '|' S? Nmtoken)* S? ')'
                String token = in.scanNmtoken(strPool);
                if (token == null) fatal("XML-010");
                v.add(token);
                checkForPEReference(IGNORE_SPACE);
            } while (in.peekChar('|'));
            in.skipChar(')');
            att.type = AttributeDecl.ENUMERATION;
            att.values = v.toArray(new String[v.size()]);
        } else fatal("DTD-011");

// [60] DefaultDecl ::= '#REQUIRED' | '#IMPLIED'
//                    | (('#FIXED' S)? AttValue)
        checkForPEReference(REQUIRE_SPACE);
        // #REQUIRED and #IMPLIED leave defaultValue null; otherwise a literal follows, optionally
        // after #FIXED.
        if (in.peek("#REQUIRED")) {
            att.required = true;
        } else if (in.peek("#IMPLIED")) {
            // do nothing
        } else {
            if (in.peek("#FIXED")) {
                att.fixed = true;
                checkForPEReference(REQUIRE_SPACE);
            }
            SBuf sbuf = new SBuf();
            // Defaults of non-CDATA types are scanned with white space collapsed, the same
            // normalization their instance values receive in scanElement.
            scanAttValue(sbuf, att.type != AttributeDecl.CDATA);
            String value = sbuf.toString();
            // The default is checked with isDefaultDecl true, which rejects any default on an ID
            // and skips IDREF bookkeeping and the unparsed-entity test.
            if (validation) {
// The default value must match the lexical rules for its type
                validateAttValue(att, value, true);
            }
            att.defaultValue = value;
        }
        // xml:id must be declared as type ID
        if (validation && att.name.equals("xml:id") && (att.type != AttributeDecl.ID)) {
            error("VAL-029");
        }
        // Only the first definition of an attribute for an element is kept and reported to
        // declHandler; later ones are parsed and dropped.
        if (!element.attributes.containsKey(att.name)) {
            element.attributes.put(att.name, att);
            if (declHandler != null) {
                declHandler.attributeDecl(element.name, att.name,
                                          att.getTypeDecl(), att.getDefaultDecl(), att.defaultValue);
            }
        }
    }

    /**
     * Checks one attribute value against its declared type and reports violations through error().
     * isDefaultDecl marks a value from the DTD rather than from a start tag, where ID tracking
     * does not apply.
     */
    private void validateAttValue(AttributeDecl att, String value, boolean isDefaultDecl)
        throws SAXException {
        switch (att.type) {
        case AttributeDecl.ID:
            if (isDefaultDecl) {
                error("VAL-002");
                break;
            }
            if (!EntityReader.isName(value))
                error("VAL-003");
            ensureNamespaceValid(value);
            // A Locator entry left by an earlier IDREF is overwritten by the declaration, while a
            // second declaration of the same value is an error.
            Object id = ids.get(value);
            if (id == null || id instanceof Locator)
                ids.put(value, value);
            else error("VAL-023", value);
            break;
        case AttributeDecl.IDREF:
            // An IDREF whose target is not yet known is recorded with the current position;
            // endDocument reports any entry still holding a Locator.
            if (!EntityReader.isName(value))
                error("VAL-004");
            else if (!isDefaultDecl && !ids.containsKey(value))
                ids.put(value, new LocatorImpl(this));
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.IDREFS:
            if (value.length() == 0) {
                error("VAL-005");
            } else if (value.indexOf(' ') == -1) {
                if (!EntityReader.isName(value))
                    error("VAL-004");
                else if (!isDefaultDecl && !ids.containsKey(value))
                    ids.put(value, new LocatorImpl(this));
            } else {
                // Splitting on single spaces relies on the value having been collapsed already; "a
                // b c" yields three IDREFs checked one by one.
                String[] idrefs = value.split(" ");
                for (String idref : idrefs) {
                    if (!EntityReader.isName(idref))
                        error("VAL-004");
                    else if (!isDefaultDecl && !ids.containsKey(idref))
                        ids.put(idref, new LocatorImpl(this));
                }
            }
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.ENTITY:
            // An ENTITY value must name an unparsed entity, one declared with NDATA; in a default
            // declaration only the name syntax is checked.
            if (!EntityReader.isName(value))
                error("VAL-008");
            else if (!isDefaultDecl && !isUnparsedEntity(value))
                error("VAL-008");
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.ENTITIES:
            if (value.length() == 0)
                error("VAL-009");
            else if (value.indexOf(' ') == -1) {
                if (!EntityReader.isName(value))
                    error("VAL-008");
                else if (!isDefaultDecl && !isUnparsedEntity(value))
                    error("VAL-008");
            } else {
                String[] entities = value.split(" ");
                for (String entity : entities) {
                    if (!EntityReader.isName(entity))
                        error("VAL-008");
                    else if (!isDefaultDecl && !isUnparsedEntity(entity))
                        error("VAL-008");
                }
            }
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.NMTOKEN:
            if (!EntityReader.isNmtoken(value))
                error("VAL-006");
            break;
        case AttributeDecl.NMTOKENS:
            if (value.length() == 0)
                error("VAL-007");
            else if (value.indexOf(' ') == -1) {
                if (!EntityReader.isNmtoken(value))
                    error("VAL-006");
            } else {
                String[] nmtokens = value.split(" ");
                for (String nmtoken : nmtokens) {
                    if (!EntityReader.isNmtoken(nmtoken))
                        error("VAL-006");
                }
            }
            break;
        case AttributeDecl.NOTATION:
            // NOTATION and enumerated values must be one of the names listed in the declaration.
            if (!att.containsValue(value))
                error("VAL-010", value);
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.ENUMERATION:
            if (!att.containsValue(value))
                error("VAL-011", value);
            break;
        }
    }

    // Entity, notation and PI target names may not contain a colon when namespace aware
    private void ensureNamespaceWellFormed(String name)
        throws SAXException {
        // A colon here is fatal whenever namespace processing is on, while ensureNamespaceValid
        // reports colons in attribute values only as a validity error and only when validating.
        if (namespaceAware && (name.indexOf(':') != -1))
            fatal("NS-010", name);
    }

    private void ensureNamespaceValid(String value)
        throws SAXException {
        if (namespaceAware && validation && (value.indexOf(':') != -1))
            error("NS-011", value);
    }

    // [82] NotationDecl ::= '<!NOTATION' S Name S (ExternalID | PublicID) S? '>'
    // [83] PublicID ::= 'PUBLIC' S PubidLiteral
    private void scanNotationDecl() throws SAXException, IOException {
        ExternalEntity entity = new ExternalEntity();
        checkForPEReference(REQUIRE_SPACE);
        String name = in.scanName(strPool);
        if (name == null) fatal("DTD-025");
        ensureNamespaceWellFormed(name);
        checkForPEReference(REQUIRE_SPACE);
        // After PUBLIC the system literal is optional: if white space follows the public ID and
        // the next character is not '>', a system literal is read; with no white space, '>' must
        // follow directly.
        if (in.peek("PUBLIC")) {
// [75] ExternalID ::= 'SYSTEM' S SystemLiteral | 'PUBLIC' S PubidLiteral S SystemLiteral
            checkForPEReference(REQUIRE_SPACE);
            entity.publicId = scanPubidLiteral();
            if (checkForPEReference(IGNORE_SPACE)) {
                if (!in.peekChar('>')) {
                    entity.systemId = scanSystemLiteral();
                    checkForPEReference(IGNORE_SPACE);
                    in.skipChar('>');
                }
            } else {
                in.skipChar('>');
            }
        } else if (in.peek("SYSTEM")) {
            checkForPEReference(REQUIRE_SPACE);
            entity.systemId = scanSystemLiteral();
            checkForPEReference(IGNORE_SPACE);
            in.skipChar('>');
        } else {
            fatal("DTD-017");
        }
        // A LocatorImpl left by an earlier reference is replaced by the real declaration; an
        // existing ExternalEntity means a repeated declaration, which is dropped without a report.
        Object value = notations.get(name);
        if (value == null || !(value instanceof ExternalEntity)) {
            notations.put(name, entity);
            if (dtdHandler != null)
                dtdHandler.notationDecl(name, entity.publicId, entity.systemId);
        }
    }

    // [70] EntityDecl ::= GEDecl | PEDecl
    // [71] GEDecl ::= '<!ENTITY' S Name S EntityDef S? '>'
    // [72] PEDecl ::= '<!ENTITY' S '%' S Name S PEDef S? '>'
    // [73] EntityDef ::= EntityValue | (ExternalID NDataDecl?)
    // [74] PEDef ::= EntityValue | ExternalID
    private void scanEntityDecl() throws SAXException, IOException {
        boolean isPE = false;
        Map<String,EntityDecl> table = entities;
        boolean sawSpace = false;
        // Skips the white space after ENTITY, popping used-up parameter-entity readers on the way;
        // at least one space is required.
        while (true) {
            if (in.isEOF() && !in.isDocument()) {
                in = in.pop();
                continue;
            }
            if (!in.peekSpaces()) break;
            sawSpace = true;
        }
        if (!sawSpace) fatal("XML-006");
        // "% " marks a parameter-entity declaration. "%%" also does, with the second '%' put back
        // so checkForPEReference can read it as a reference; a single '%' followed by anything
        // else is put back the same way.
        if (in.peekChar('%')) {
            if (in.peekSpaces()) {
                isPE = true;
                table = params;
            } else if (in.peekChar('%')) {
                isPE = true;
                table = params;
                in.unreadChar();
            } else {
                in.unreadChar();
            }
        }
        checkForPEReference(IGNORE_SPACE);
        String name;
        if ((name = in.scanName(strPool)) == null)
            fatal("DTD-016");
        this.ensureNamespaceWellFormed(name);
        // Redeclaring a general entity, including the five predefined ones, only warns; the table
        // keeps the first definition.
        if (!isPE && table.get(name) != null) {
            warning("DTD-019", name);
        }
        checkForPEReference(REQUIRE_SPACE);
        ExternalEntity extent;
        if ((extent = scanExternalID()) != null) {
            // NDATA is only allowed on general entities and must follow white space; it makes the
            // entity unparsed.
            if (!isPE && checkForPEReference(IGNORE_SPACE) && in.peek("NDATA")) {
                checkForPEReference(REQUIRE_SPACE);
                extent.notation = in.scanName(strPool);
                if (extent.notation == null) fatal("DTD-018");
                if (validation && notations.get(extent.notation) == null)
                    // Undeclared notations are reported at the end
                    // of the DTD; for now just hold on to a locator.
                    notations.put(extent.notation, new LocatorImpl(this));
            }
            // An external entity is stored and reported only if its name is new; unparsed entities
            // are also reported to dtdHandler.
            if (table.get(name) == null) {
                extent.name = name;
                extent.fromExtSubset = inExternalSubset;
                table.put(name, extent);
                if (extent.notation != null && dtdHandler != null) {
                    dtdHandler.unparsedEntityDecl(name, extent.publicId, extent.systemId, extent.notation);
                }
                // declHandler receives parameter entities with a leading '%' so they can be told
                // apart from general ones.
                if (declHandler != null) {
                    declHandler.externalEntityDecl(isPE ? "%" + name : name, extent.publicId, extent.systemId);
                }
            }
        } else {
            // The literal keeps general entity references unexpanded; they are expanded only when
            // the entity itself is referenced.
            String value = scanEntityValue();
            if (table.get(name) == null) {
                InternalEntity intent = new InternalEntity(name, value.toCharArray());
                intent.fromExtSubset = inExternalSubset;
                table.put(name, intent);
if (declHandler != null) {
    declHandler.internalEntityDecl(isPE ? "%" + name : name, value);
}
            }
        }
        checkForPEReference(IGNORE_SPACE);
        in.skipChar('>');
    }

    // [9] EntityValue ::= '"' ([^%&"] | PEReference | Reference)* '"' | "'" ([^%&'] | PEReference | Reference)* "'"
    // [69] PEReference ::= '%' Name ';'
    // [67] Reference ::= EntityRef | CharRef
    // [68] EntityRef ::= '&' Name ';'
    // [66] CharRef ::= '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';'
    private String scanEntityValue() throws SAXException, IOException {
        // Reads a quoted literal, expanding character references at once and parameter entities
        // only in the external subset, while general entity references are copied through as
        // "&name;". The closing quote counts only when read from the starting reader, so quotes
        // inside expanded text are data.
        EntityReader start = in;
        char quote = in.readChar();
        if (quote != '\'' && quote != '"') fatal("DOC-007");
        SBuf buf = new SBuf();
        inLiteral = true;
        while (true) {
            if (in != start && in.isEOF()) {
                in = in.pop();
                continue;
            }
            if (inExternalSubset) checkForPEReference(NO_WHERE_SPACE);
            char c;
            if ((c = in.readChar()) == quote && in == start) break;
            if (c == '&') {
                // A '&' at the very end of a reader cannot start a reference; reporting end of
                // input lets the caller name the entity that ran out.
                if (in.isEOF()) throw new EndOfInputException();
                if (in.peekChar('#')) {
                    int val = scanCharRef();
                    // Code points above 0xFFFF become a UTF-16 surrogate pair: for 0x1F600,
                    // subtracting 0x10000 leaves 0xF600, giving 0xD83D (0xD800 | 0x3D) and 0xDE00
                    // (0xDC00 | 0x200).
                    if (val <= 0xFFFF) {
                        buf.append((char)val);
                    } else {
                        val -= 0x10000;
                        buf.append((char)(0xD800 | ((val >> 10) & 0x03FF)));
                        buf.append((char)(0xDC00 | (val & 0x03FF)));
                    }
                    continue; 
                }
                String name = in.scanName(strPool);
                if (name == null) fatal("DOC-013");
                if (!in.peekChar(';')) fatal("DOC-014");
                buf.append('&');
                buf.append(name);
                buf.append(';');
                continue;
            }
            buf.append(c);
        }
        inLiteral = false;
        return buf.toString();
    }

    private boolean isUnparsedEntity(String name) {
        // The name is pooled before the lookup because entities is identity-keyed; only an
        // external entity with a notation counts as unparsed.
        Object e = entities.get(strPool.add(name));
        if (e != null && e instanceof ExternalEntity)
            // an entity with a notation is unparsed
            return ((ExternalEntity)e).notation != null;
        return false;
    }

    // Skips spaces (unless flag is NO_WHERE_SPACE) and, in the external
    // subset, expands parameter entity references; returns whether a space was seen.
    private final static int NO_WHERE_SPACE = 1;
    private boolean checkForPEReference(int flag)
        throws SAXException, IOException {
        boolean sawSpace = false;
        // Loops until neither a space nor a reference is next, so any run of them is consumed in
        // one call.
        while (true) {
            // always move beyond EOF unless at the document-level
            if (in.isEOF() && !in.isDocument()) {
                in = in.pop();
                continue;
            }
            if (flag != NO_WHERE_SPACE && in.peekSpaces()) {
                sawSpace = true;
            }
            else if (inExternalSubset && in.peekChar('%')) {
                String name = in.scanName(strPool);
                if (name == null) fatal("DTD-020");
                in.skipChar(';');
                EntityDecl entity = params.get(name);
                // Outside literals the replacement text is padded: one space entity is pushed
                // first so it is read after the entity's text, and with NO_WHERE_SPACE another is
                // pushed on top to be read before it; otherwise the leading space is only counted
                // through sawSpace.
                if (!inLiteral)
                    pushEntity(space);
                // An undeclared parameter entity is an error when validating and a warning
                // otherwise; scanning continues either way.
                if (entity == null) {
                    // warn if application won't recover
                    if (validation)
                        error("DTD-021", name);
                    else
                        warning("DTD-021", name);
                } else {
                    if (entity instanceof InternalEntity)
                        pushEntity((InternalEntity)entity);
                    else if (entity instanceof ExternalEntity) {
                        // A pushed external entity is read through the same loop; with external
                        // parameter entities off, the reference is reported as skipped with a '%'
                        // prefix.
                        if (externalParameterEntities)
                            pushEntity((ExternalEntity)entity);
                        else
                            skippedEntity("%" + name);
                    }
                }
                if (!inLiteral) {
                    if (flag == NO_WHERE_SPACE)
                        pushEntity(space);
                    else sawSpace = true;
                }
            }
            else break;
        }
        if (flag == REQUIRE_SPACE && !sawSpace) fatal("XML-006");
        return sawSpace;
    }

    /**
     * PEReference ::= '%' Name ';'
     */
    private boolean scanPEReference() throws SAXException, IOException {
        // Handles a reference standing alone between declarations; unlike checkForPEReference it
        // adds no padding, and an external parameter entity is read to its end at once as a nested
        // external subset.
        if (!in.peekChar('%'))
            return false;
        String name;
        if ((name = in.scanName(strPool)) == null) fatal("DTD-020");
        in.skipChar(';');
        EntityDecl entity = params.get(name);
        if (entity == null) {
            if (validation)
                error("DTD-021", name);
            else
                warning("DTD-021", name);
        } else if (entity instanceof InternalEntity) {
            pushEntity((InternalEntity)entity);
        } else if (entity instanceof ExternalEntity) {
            if (externalParameterEntities)
                scanExtSubset((ExternalEntity)entity);
            else
                skippedEntity("%" + name);
        }
        return true;
    }

    // for the external DTD subset
    // [31] extSubset ::= extSubsetDecl
    // [30] extSubsetDecl ::= (markupdecl | conditionalSect | DeclSep)*
    private void scanExtSubset(ExternalEntity entity)
        throws SAXException, IOException {
        try {
            // An I/O failure while opening the entity becomes a fatal parse error naming its
            // system ID.
            pushEntity(entity);
        } catch (IOException e) {
            fatal("DTD-022", entity.systemId);
        }
        if (lexicalHandler != null) {
            lexicalHandler.startEntity(entity.name);
        }
        // current is this external entity's reader; the loop runs until it is used up, popping
        // parameter-entity readers pushed above it.
        EntityReader current = in;
        inExternalSubset = true;
        // An optional text declaration may open the entity.
        scanXmlDeclOrTextDecl(false);
        // [30b] extSubsetDecl ::= ( markupdecl | PEReference | S )*
        while (!current.isEOF()) {
            if (in.isEOF()) {
                in = in.pop();
                continue;
            }
            if (scanConditionalSect()) continue;
            if (scanMarkupDecl()) continue;
            if (scanPEReference()) continue;
            if (in.peekSpaces()) continue;
            // Input that is no declaration, reference, section or space stops the loop, and the
            // check below makes it fatal.
            break;
        }
        // check that external subset is properly terminated
        if (!current.isEOF()) {
            if (entity.name.equals("[dtd]"))
                fatal("DTD-023");
            else fatal("DTD-024", entity.name);
        }
        if (lexicalHandler != null) {
            lexicalHandler.endEntity(entity.name);
        }
        // restore our previous state
        in = in.pop();
        // inExternalSubset stays true when returning into another external entity and turns false
        // once back at the document reader.
        inExternalSubset = !in.isDocument();
    }

    // [61] conditionalSect ::= includeSect | ignoreSect
    // [62] includeSect ::= '<![' S? 'INCLUDE' S? '[' extSubsetDecl ']]>'
    // [63] ignoreSect ::= '<![' S? 'IGNORE' S? '[' ignoreSectContents* ']]>'
    // [64] ignoreSectContents ::= Ignore ('<![' ignoreSectContents ']]>' Ignore)*'
    // [65] Ignore ::= Char* - (Char* ('<![' | ']]>') Char*)
    private boolean scanConditionalSect() throws SAXException, IOException {
        // Conditional sections are only allowed in the external subset; the keyword may come from
        // a parameter entity, so references and spaces are handled around it.
        if (!in.peek("<![")) return false;
        if (!inExternalSubset) fatal("DTD-030");
        EntityReader start = in;
        checkForPEReference(IGNORE_SPACE);
        String keyword;
        if ((keyword = in.scanName(strPool)) == null) fatal("DTD-027");
        checkForPEReference(IGNORE_SPACE);
        in.skipChar('[');
        if ("INCLUDE".equals(keyword)) {
            while (true) {
                // Inner readers are popped as they run out; reaching the end of the reader that
                // held "<![" before "]]>" is fatal.
                if (in.isEOF()) {
                    if (in != start) {
                        in = in.pop();
                        continue;
                    }
                    fatal("DTD-028");
                    break;
                }
                if (in.peek("]]>"))
                    break;
                if (scanConditionalSect()) continue;
                if (scanMarkupDecl()) continue;
                if (scanPEReference()) continue;
                if (in.peekSpaces()) continue;
                fatal("DTD-029");
            }
        } else if ("IGNORE".equals(keyword)) {
            // IGNORE content is skipped character by character while counting nested "<![" and
            // "]]>" pairs; for "<![IGNORE[ a <![ b ]]> c ]]>" the level goes 1, 2, 1, 0.
            int nestlevel = 1;
            while (nestlevel > 0) {
                char c = in.readChar();
                if (c == '<') {
                    if (in.peek("![")) {
                        nestlevel++;
                    }
                } else if (c == ']') {
                    if (in.peek("]>")) {
                        nestlevel--;
                    }
                }
            }
        } else {
            fatal("DTD-027");
        }
        return true;
    }

    // [39] element ::= EmptyElemTag | STag content ETag
    // [40] STag ::= '<' Name (S Attribute)* S? '>'
    // [44] EmptyElemTag ::= '<' Name (S Attribute)* S? '/>'
    private boolean scanElement() throws SAXException, IOException {
        // Called after '<' has been consumed; returns false when no name follows, so callers can
        // try CDATA, PIs or comments next.
        String name = namespaceAware ? in.scanQName(strPool) : in.scanName(strPool);
        if (name == null)
            return false;
        ElementDecl elementDecl = elements.get(name);
        if (validation) {
            // An undeclared element is reported once and then recorded as ANY, so later
            // occurrences are not reported again and get no content validator.
            if (elementDecl == null || elementDecl.type == ElementDecl.UNKNOW) {
                error("VAL-014", name);
                if (elementDecl == null) {
                    elementDecl = new ElementDecl(name);
                    elements.put(name, elementDecl);
                }
                elementDecl.type = ElementDecl.ANY;
            }
            // Names are pooled, so the root-name check compares references.
            if (elementDepth == 0 && rootElementName != null &&
                rootElementName != name) {
                error("VAL-015", name, rootElementName);
            }
            // The parent's validator sees each child element name before the child is pushed.
            if (topElement != null && topElement.validator != null)
                topElement.validator.element(name);
        }
        // newElement reuses a freed Element and initializes it from the current top, so namespace
        // scope is inherited before the push.
        Element element = newElement();
        element.name = name;
        element.startLine = in.getLineNumber();
        if (elementDecl != null) {
            element.validator = getElementValidator(elementDecl);
            element.ignoreSpace = elementDecl.ignoreSpace;
        }
        pushElement(element);
        // Cleared before the attribute loop and set only when the tag ends with "/>".
        inEmptyTag = false;
        boolean sawSpace = in.peekSpaces();
        tmpAtts.clear();
        while (true) {
            if (in.peekChar('>')) break;
            if (in.peekChar('/')) {
                in.skipChar('>');
                inEmptyTag = true;
                break;
            }
            // Each attribute must be separated from the previous item by white space.
            if (!sawSpace) fatal("DOC-004");
            String attName = namespaceAware ? in.scanQName(strPool) : in.scanName(strPool);
            if (attName == null)
                fatal("DOC-005");
            // A repeated qualified name is fatal; duplicates that differ only by prefix are caught
            // later in startElement.
            if (tmpAtts.getValue(attName) != null)
                fatal("DOC-006", attName);
            AttributeDecl attDecl = elementDecl == null ? null : elementDecl.attributes.get(attName);
            in.peekSpaces();
            in.skipChar('=');
            in.peekSpaces();
            String attValue;
            boolean different = false;
            // Attributes declared with a non-CDATA type are scanned with collapsing, and different
            // records whether that changed the value; other attributes first try the reader's own
            // scanAttValue and use the general scanner only when it returns false.
            if (attDecl != null && attDecl.type != AttributeDecl.CDATA) {
                different = scanAttValue(tmpBuf, true);
            }
            else if (!in.scanAttValue(tmpBuf))
                scanAttValue(tmpBuf, false);
            attValue = tmpBuf.toString();
            sawSpace = in.peekSpaces();
            String attType;
            String attDefaultValue;
            // Undeclared attributes are reported as CDATA with no default.
            if (attDecl == null) {
                if (validation)
                    error("VAL-016", attName, name);
                attType = "CDATA";
                attDefaultValue = null;
            } else {
                if (validation) {
// A standalone document must not depend on normalization
// declared in the external subset.
                    if (standalone && attDecl.fromExtSubset && different)
                        error("VAL-027", attValue, attName);
                    validateAttValue(attDecl, attValue, false);
                    // A #FIXED attribute must carry exactly the declared default.
                    if (attDecl.fixed && !attValue.equals(attDecl.defaultValue))
                        error("VAL-017", attName, name, attDecl.defaultValue);
                }
                attType = attDecl.getTypeDecl();
                attDefaultValue = attDecl.defaultValue;
            }
            tmpAtts.addAttribute("", "", attName,
                                attType, attValue, attDefaultValue);
        }
        // Declared attributes missing from the tag are appended after the explicit ones when they
        // have a default; a missing #REQUIRED attribute is only reported when validating, and
        // #IMPLIED ones without a default are left out.
        if (elementDecl != null && elementDecl.attributes.size() != 0) {
            for (String key : elementDecl.attributes.keySet()) {
                String value = tmpAtts.getValue(key);
                if (value == null) {
                    AttributeDecl attDecl = elementDecl.attributes.get(key);
                    if (validation && attDecl.required)
                        error("VAL-018", key);
                    if (attDecl.defaultValue != null) {
                        if (validation) {
                            if (standalone && attDecl.fromExtSubset)
                                error("VAL-025", key, elementDecl.name);
                            validateAttValue(attDecl, attDecl.defaultValue, false);
                        }
                        tmpAtts.addAttribute("", "", key, attDecl.getTypeDecl(),
                                null, attDecl.defaultValue);
                    }
                }
            }
        }
        startElement(name, tmpAtts);
        return true;
    }

    // [10] AttValue ::= '"' ([^<&"] | Reference)* '"' |  "'" ([^<&'] | Reference)* "'"
    // Returns whether normalization changed the value.
    private boolean scanAttValue(SBuf sbuf, boolean collapse)
        throws SAXException, IOException {
        // Reads a quoted attribute value into sbuf, expanding character references and internal
        // entities. With collapse, runs of white space become one space and leading and trailing
        // runs are dropped; without it each white space character becomes a space. Returns whether
        // the result length differs from the characters counted, that is whether normalization
        // removed anything.
        EntityReader start = in;
        // Parameter-entity references are expanded only for defaults read in the external subset.
        boolean expandPE = inExternalSubset;
        boolean sawSpace = false;
        boolean sawNonSpace = false;
        int count = 0;
        char quote = in.readChar();
        if (quote != '\'' && quote != '"') fatal("DOC-007");
        sbuf.clear();
        inLiteral = true;
        while (true) {
            if (in != start && in.isEOF()) {
                in = in.pop();
                continue;
            }
            if (expandPE) checkForPEReference(NO_WHERE_SPACE);
            char c;
            boolean cref = false;
            if ((c = in.readChar()) == quote && in == start) break;
            if (c == '&') {
                if (in.isEOF()) throw new EndOfInputException();
                if (in.peekChar('#')) {
                    int val = scanCharRef(); // Surrogate support
                    // Supplementary code points are appended as a surrogate pair and count as two
                    // characters; any pending collapsed space is written first.
                    if (val >= 0x10000) {
                        if (sawSpace) {
                            sbuf.append(' ');
                            sawSpace = false;
                        }
                        val -= 0x10000;
                        sbuf.append((char)(0xD800 | ((val >> 10) & 0x03FF)));
                        sbuf.append((char)(0xDC00 | (val & 0x03FF)));
                        count += 2;
                        sawNonSpace = true;
                        continue;
                    } else {
                        c = (char)val; cref = true;
                        count++;
                    }
                } else {
                    String name = in.scanName(strPool);
                    if (name == null) fatal("DOC-008", "&");
                    if (!in.peekChar(';')) fatal("DOC-014");
                    // Internal entities are pushed and read by this same loop; a reference to an
                    // external or undeclared entity is fatal in an attribute value.
                    Object entity = entities.get(name);
                    if (entity == null) {
                        fatal("DOC-015", name);
                    } else if (entity instanceof InternalEntity) {
                        InternalEntity e = (InternalEntity)entity;
                        if (validation && standalone && e.fromExtSubset)
                            error("VAL-026", name);
                        pushEntity(e);
                    } else if (entity instanceof ExternalEntity)
                        fatal("DOC-021", name);
                    continue;
                }
            } else {
                // Only characters read directly are counted; reference text such as "&name;" is
                // not, while each character of its expansion is.
                count++;
            }
// Whitespace from character references in the literal itself (other than
// #x20) is kept as is; other whitespace becomes a space, and is collapsed
// for non-CDATA attributes.
            if (EntityReader.isSpace(c)) {
                // A white space character from a character reference in the value's own literal is
                // kept as itself, so &#10; stays a newline.
                if (cref && start == in && c != ' ') {
                    if (sawSpace) {
                        sbuf.append(' ');
                        sawSpace = false;
                    }
                    sbuf.append(c);
                    sawNonSpace = true;
                } else if (collapse) {
                    // sawSpace is set only after non-space content, so leading spaces vanish and a
                    // pending space is written only when more content follows, which trims the
                    // end. "  a   b " gives "a b", counting 8 against length 3, so the method
                    // returns true.
                    if (sawNonSpace) sawSpace = true; // lead trim
                } else {
                    sbuf.append(' ');
                }
            } else {
                // A literal '<' is fatal, but one produced by a character reference, including the
                // lt entity's expansion, is data.
                if (!cref && c == '<') fatal("DOC-008", "<");
                if (sawSpace) {
                    sbuf.append(' ');
                    sawSpace = false;
                }
                sbuf.append(c);
                sawNonSpace = true;
            }
        }
        inLiteral = false;
        return count != sbuf.length();
    }

    // [43] content ::= CharData?
    //                  ((element | Reference | CDSect | PI | Comment) CharData?)*
    private int scanContent() throws SAXException, IOException {
        // Finishes an element written as "<x/>": its END_ELEMENT comes on the call after its
        // START_ELEMENT.
        if (inEmptyTag) {
            inEmptyTag = false;
            if (topElement.validator != null)
                topElement.validator.done();
            endElement();
            popElement();
            return END_ELEMENT;
        }
        // At the end of an entity's reader the entity must close at the element depth where it
        // began, and endEntity is reported before popping; at the end of the document reader any
        // open element is fatal.
        while (in.isEOF()) {
            if (!in.isDocument()) {
                if (in.elementDepth != elementDepth)
                    fatal("DOC-016", in.getName());
                if (lexicalHandler != null) {
                    lexicalHandler.endEntity(in.getName());
                }
                in = in.pop();
            } else {
                if (elementDepth > 0) {
                    fatal("DOC-011", topElement.name, String.valueOf(topElement.startLine));
                }
                break;
            }
        }
        // '<' is consumed here, so the scanners below are called with their start already read.
        if (in.peekChar('<')) {
            if (in.peekChar('/')) {
                // An end tag read inside an entity may only close an element opened within that
                // same entity, and its name must be the same pooled instance as the open
                // element's.
                if (in.isDocument() || in.elementDepth != elementDepth) {
                    String name = in.scanName(strPool);
                    if (name != topElement.name)
                        fatal("DOC-010", topElement.name, topElement.startLine);
                    in.peekSpaces();
                    in.skipChar('>');
                } else {
                    fatal("DOC-016", in.getName());
                }
                if (topElement.validator != null)
                    topElement.validator.done();
                endElement();
                popElement();
                return END_ELEMENT;
            }
            if (scanElement()) return START_ELEMENT;
            if (scanCDSect()) return CDATA_SECTION;
            if (scanPI(true)) return PI;
            if (scanComment(true)) return COMMENT;
            // Nothing matched after '<'; the next character is read only for the message.
            char c = in.readChar();
            fatal("DOC-012", c);
            return -1; // dead code
        } else if (in.peekChar('&')) {
            return scanReferenceInContent();
        } else {
// Keep the chardata, validator check characters / whitespace events
            in.scanCharData(topElement.ignoreSpace, false);
            return CHARACTERS;
        }
    }

    /**
     * Takes an Element from the free list when one exists; init sets its inherited namespace state
     * from the current top before pushElement links it.
     */
    private Element newElement() {
        Element element;
        if (freeElement != null) {
            element = freeElement;
            freeElement = freeElement.parent;
        } else {
            element = new Element();
        }
        element.init(topElement);
        return element;
    }

    private void pushElement(Element element) {
        element.parent = topElement;
        topElement = element;
        elementDepth++;
    }

    /**
     * The popped Element goes back on the free list, so no reference to it may be kept after its
     * end tag.
     */
    private void popElement() {
        if (topElement == null)
            throw new InternalError("empty element stack");
        Element element = topElement;
        topElement = topElement.parent;
        elementDepth--;
        element.parent = freeElement;
        freeElement = element;
    }

    /**
     * EMPTY and MIXED validators keep no state between events and are cached on the declaration; a
     * children validator keeps NFA state, so when none is cached each use gets a new one. ANY and
     * undeclared elements get none.
     */
    private ElementValidator getElementValidator(ElementDecl element) {
// No validators when not validating
        if (!validation)
            return null;
// Validator already exists, use it
        ElementValidator validator = element.validator;
        if (validator != null) {
// A children validator is taken out of the cache while in use; done() puts it back
            if (element.type == ElementDecl.CHILDREN)
                element.validator = null;
            return validator;
        }
        switch (element.type) {
            case ElementDecl.EMPTY:
                validator = element.validator = new EmptyValidator();
                break;
            case ElementDecl.MIXED:
                validator = element.validator = new MixedValidator(element);
                break;
            case ElementDecl.CHILDREN:
                validator = new ChildrenValidator(element);
                break;
            default:
                // ANY or UNKNOW type, no validator
                return null;
        }
        return validator;
    }

    // [21] CDSect ::= CDStart CData CDEnd
    // [22] CDStart ::= '<![CDATA['
    // [18] CData ::= (Char* - (Char* ']]>' Char*))
    // [19] CDEnd ::= ']]>'
    private boolean scanCDSect() throws SAXException, IOException {
        // Called after '<'; a false return from scanCharData is fatal and is reported with the
        // line where the section began.
        if (!in.peek("![CDATA["))
            return false;
        int startLine = getLineNumber();
        if (lexicalHandler != null) {
            lexicalHandler.startCDATA();
        }
        if (!in.scanCharData(topElement.ignoreSpace, true)) {
            fatal("DOC-026", String.valueOf(startLine));
        }
        if (lexicalHandler != null) {
            lexicalHandler.endCDATA();
        }
        return true;
    }

    /**
     * Handles a character or entity reference in content and returns the next event.
     */
    private int scanReferenceInContent()
        throws SAXException, IOException {
        // A character reference is reported at once as one or two chars through tmpChar; an entity
        // is pushed and the call returns the first event found inside it.
        if (in.isEOF()) throw new EndOfInputException();
        if (in.peekChar('#')) {
            int val = scanCharRef();
            if (val <= 0xFFFF) { 
                tmpChar[0] = (char) val; 
                characters(tmpChar, 0, 1, false); 
            } else {
                val -= 0x10000;
                tmpChar[0] = (char)(0xD800 | ((val >> 10) & 0x03FF));
                tmpChar[1] = (char)(0xDC00 | (val & 0x03FF));
                characters(tmpChar, 0, 2, false); 
            }
            return CHARACTERS;
        }
        String name = in.scanName(strPool);
        if (name == null) fatal("DOC-013");
        if (!in.peekChar(';')) fatal("DOC-014");
        Object entity = entities.get(name);
        if (entity == null) {
            fatal("DOC-015", name);
        } else if (entity instanceof InternalEntity) {
            InternalEntity e = (InternalEntity)entity;
            if (validation && standalone && e.fromExtSubset)
                error("VAL-026", name);
            pushEntity(e);
        } else if (entity instanceof ExternalEntity) {
            ExternalEntity e = (ExternalEntity)entity;
// Unparsed entities may not be referenced in content
            if (e.notation != null) {
                fatal("DOC-020", name);
            } else if (!externalGeneralEntities) {
                // With external general entities off the reference is reported as skipped and the
                // call moves on to the next event.
                skippedEntity(name);
                return scanContent();
            } else {
                if (validation && standalone && e.fromExtSubset)
                    error("VAL-026", name);
                pushEntity(e);
                // An external parsed entity may begin with a text declaration.
                scanXmlDeclOrTextDecl(false);
            }
        } else { 
            throw new InternalError(); 
        }
        // Records the element depth at which the entity started; scanContent requires it to end at
        // the same depth.
        in.elementDepth = elementDepth;
        if (lexicalHandler != null) {
            lexicalHandler.startEntity(name);
        }
        return scanContent();
    }

    // [66] CharRef ::= '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';'
    private int scanCharRef() throws SAXException, IOException {
        // Accumulates digits until ';', hexadecimal after a lowercase 'x' and decimal otherwise:
        // "&#x41;" gives 4*16+1 = 65, the same as "&#65;". The result is then checked against the
        // reader's legal-character rule.
        int val = 0;
        if (in.peekChar('x')) {
            while (true) {
                char c = in.readChar();
                if (c >= '0' && c <= '9') {
                    val = (val << 4) + (c - '0');
                } else if (c >= 'a' && c <= 'f') {
                    val = (val << 4) + 10 + (c - 'a');
                } else if (c >= 'A' && c <= 'F') {
                    val = (val << 4) + 10 + (c - 'A');
                } else if (c == ';') {
                    break;
                } else {
                    fatal("DOC-024", c);
                }
            }
        } else {
            while (true) {
                char c = in.readChar();
                if (c >= '0' && c <= '9') {
                    val = (val * 10) + (c - '0');
                } else if (c == ';') {
                    break;
                } else {
                    fatal("DOC-024", c);
                }
            }
        }
// Well formedness constraint: Legal Character
        if (!in.isValidCharRef(val)) fatal("DOC-022", Integer.toHexString(val));
        return val;
    }

    // [27] Misc ::= Comment | PI | S
    private void scanMisc() throws SAXException, IOException {
        // Consumes any mix of comments, PIs and white space and stops at the first other input.
        while (true) {
            if (scanComment(false))
                continue;
            if (scanPI(false))
                continue;
            if (in.peekSpaces())
                continue;
            break;
        }
    }

    // [16] Comment ::= '<!--' ((Char - '-') | ('-' (Char - '-')))* '-->'
    // Keep all, if handler non-null
    private boolean scanComment(boolean skipStart)
        throws SAXException, IOException {
        // skipStart true means the caller already consumed '<'. Text goes to the lexical handler
        // in chunks of at most 256 chars, so a 600-char comment arrives as 256, 256 and 88.
        if (!in.peek(skipStart ? "!--" : "<!--")) return false;
        int startLine = getLineNumber();
        char[] buf = null;
        int pos = 0;
        if (lexicalHandler != null) {
            buf = new char[256];
        }
        while (true) {
            if (in.isEOF()) {
                // In the external subset a comment may run past the end of an internal parameter
                // entity, which is popped with a validity error; any other end of input inside a
                // comment is fatal and names its start line.
                if (inExternalSubset && in.isInternal()) {
                    if (validation)
                        error("VAL-012");
                    in = in.pop();
                    continue;
                }
                fatal("DOC-028", String.valueOf(startLine));
            }
            char c = in.readChar();
            // "--" ends the comment only when '>' follows; otherwise the double hyphen is fatal.
            // The closing "-->" never reaches the handler.
            if (c == '-' && in.peekChar('-')) {
                if (in.peekChar('>'))
                    break;
                fatal("DOC-027");
            }
            if (lexicalHandler != null) {
                if (pos >= buf.length) {
                    lexicalHandler.comment(buf, 0, pos);
                    pos = 0;
                }
                buf[pos++] = c;
            }
        }
        if (lexicalHandler != null) {
            lexicalHandler.comment(buf, 0, pos);
        }
        return true;
    }

    // [15] PI ::= '<?' PITarget (S (Char* - (Char* '?>' Char*)))? '?>'
    // [17] PITarget ::= Name - (('X' | 'x') ('M' | 'm') ('L' | 'l'))
    private boolean scanPI(boolean skipStart)
        throws SAXException, IOException {
        // Reads '<?', the target, then data after white space up to "?>"; a target equal to "xml"
        // in any letter case is fatal.
        if (!in.peek(skipStart ? "?" : "<?")) return false;
        int startLine = getLineNumber();
        String target = in.scanName(strPool);
        if (target == null) fatal("DOC-029");
// Well-formed constraint: The name "xml" is reserved for
// the XML declaration, the XML text declaration, the beginning
// of a standalone document declaration, or future standardization.
        if ("xml".equalsIgnoreCase(target)) fatal("DOC-030", target);
        ensureNamespaceWellFormed(target);
        if (in.peekSpaces()) {
            try {
                SBuf buf = new SBuf();
                while (true) {
                    char c = in.readChar();
                    if (c == '?' && in.peekChar('>'))
                        break;
                    buf.append(c);
                }
                processingInstruction(target, buf.toString());
            } catch (EndOfInputException e) {
                fatal("DOC-031", String.valueOf(startLine));
            }
        } else {
            // Without white space after the target the PI must close at once and is reported with
            // empty data.
            in.skip("?>");
            processingInstruction(target, "");
        }
        return true;
    }


    //-------------------- Manage the input stack  --------------------


    private void pushEntity(InternalEntity entity)
        throws SAXException, IOException {
        in = new EntityReader(this, entity.value, entity.name, in);
    }

    private void pushEntity(ExternalEntity entity)
        throws SAXException, IOException {
        // Resolution goes through resolveEntity so an EntityResolver can supply the input; the
        // current reader is passed in as the one beneath the new reader.
        InputSource is = resolveEntity(entity.publicId, entity.systemId);
        in = new EntityReader(this, is, entity.name, in);
    }


    //-------------------- Error reporting  --------------------


    private String getErrorMessage(String messageId, Object[] parameters) {
        // The bundle is loaded on first use; messages with parameters are filled in with
        // MessageFormat.
        if (messages == null) {
            messages = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
        }
        String message = messages.getString(messageId);
        if (parameters != null) {
            message = MessageFormat.format(message, parameters);
        }
        return message;
    }

    // Warnings, error and fatal messages

    void warning(String messageId) throws SAXException {
        warning(messageId, (Object[])null);
    }

    /**
     * Warnings are dropped when no error handler is set; error() throws without one, and fatal()
     * always throws after notifying the handler, so code after a fatal call does not run.
     */
    void warning(String messageId, Object ... parameters) throws SAXException {
        if (errorHandler != null) {
            String message = getErrorMessage(messageId, parameters);
            SAXParseException x = new SAXParseException(message, this);
            errorHandler.warning(x);
        }
    }

    void error(String messageId) throws SAXException {
        error(messageId, (Object[])null);
    }

    void error(String messageId, Object ... parameters) throws SAXException {
        String message = getErrorMessage(messageId, parameters);
        SAXParseException x = new SAXParseException(message, this);
        if (errorHandler != null) {
            errorHandler.error(x);
        } else throw x;
    }

    void fatal(String messageId) throws SAXException {
        fatal(messageId, (Object[])null);
    }

    void fatal(String messageId, Object ... parameters) throws SAXException {
        String message = getErrorMessage(messageId, parameters);
        SAXParseException x = new SAXParseException(message, this);
        if (errorHandler != null) {
            errorHandler.fatalError(x);
        }
        throw x;
    }


    //-------------------- SAX events  --------------------
    

    void startDocument() throws SAXException {
        // The parser itself is set as the locator before startDocument, since it follows whichever
        // reader is current.
        if (contentHandler != null) {
            contentHandler.setDocumentLocator(this);
            contentHandler.startDocument();
        }
    }

    void endDocument() throws SAXException {
        // With validation, every ID still mapped to a Locator was named by an IDREF but never
        // declared; each is reported at the referencing position.
        if (validation) {
            for (String id : ids.keySet()) {
                Object value = ids.get(id);
// Should contain values (String) or locators (Locator) but not both!
                if (value instanceof Locator) {
                    String message = getErrorMessage("VAL-024", new Object[]{id});
                    SAXParseException x = new SAXParseException(message, (Locator)value);
                    if (errorHandler != null) {
                        errorHandler.error(x);
                    } else throw x;
                }
            }
        }
        if (contentHandler != null) {
            contentHandler.endDocument();
        }
    }

    void startElement(String name, AttributesImpl atts)
        throws SAXException {
        ContentHandler handler = contentHandler;
        if (handler == null)
            return;

        // Without namespace processing, names are reported only as qualified names with empty URI
        // and local name.
        if (!namespaceAware) {
            handler.startElement("", "", name, atts);
            return;
        }

        Element element = topElement;

// namespace-aware
// This code only applies to namespace-aware parsing.

//
// First scan the attributes looking for namespace declarations.
//
        for (int i = 0; i < atts.getLength(); i++) {
            // First pass: xmlns and xmlns:p attributes declare prefixes on the new top element and
            // are reported through startPrefixMapping before startElement. Unless
            // namespace-prefixes is on they are removed, and i is decremented to revisit the slot
            // that shifted down.
            String qname = atts.getQName(i);
            if (qname.equals("xmlns") || qname.startsWith("xmlns:")) {
                int pos = qname.indexOf(':');
                String prefix = pos == -1 ? DEFAULT_NS_PREFIX : strPool.substring(qname, pos + 1);
                String uri = atts.getValue(i);
                // Pooled prefixes are compared by identity: xml may only bind its own URI, that
                // URI may not be bound to another prefix, and xmlns may neither be declared nor
                // have its URI bound.
                if (prefix == XML_NS_PREFIX && !XML_NS_URI.equals(uri)) {
                    fatal("NS-008", XML_NS_PREFIX, XML_NS_URI);
                } else if (XML_NS_URI.equals(uri) && prefix != XML_NS_PREFIX) {
                    fatal("NS-007", XML_NS_PREFIX, XML_NS_URI);
                } else if (prefix == XMLNS_ATTRIBUTE) {
                    fatal("NS-006", prefix);
                } else if (XMLNS_ATTRIBUTE_NS_URI.equals(uri)) {
                    fatal("NS-007", XMLNS_ATTRIBUTE, XMLNS_ATTRIBUTE_NS_URI);
                }
// Report the namespaces declared by this element in start event.
                element.addNamespace(prefix, uri);
                handler.startPrefixMapping(prefix, uri);
                if (!namespacePrefixes) {
                    atts.removeAttribute(i);
                    i--;
                }
            }
        }

//
// Now process the element qualified name
//
        int pos;
        // An unprefixed element takes the default namespace in scope; a prefixed one needs a
        // non-empty binding for its prefix, and the xmlns prefix is fatal on elements.
        if ((pos = name.indexOf(':')) == -1) {
            element.uri = element.getDefaultNamespace();
            element.localName = name;
        } else {
            String prefix = strPool.substring(name, 0, pos);
            String uri = element.getNamespaceURI(prefix);
            if (uri == null || uri.length() == 0) {
                fatal("NS-004", prefix);
            } else {
                if (prefix == XMLNS_ATTRIBUTE) {
                    fatal("NS-009", name);
                } else {
                    element.uri = uri;
                    element.localName = strPool.substring(name, pos + 1);
                }
            }
        }

//
// Now loop through all attributes applying names
//
        for (int i = 0; i < atts.getLength(); i++) {
            String qname = atts.getQName(i);
            String uri, localName;
            // Unprefixed attributes get the null namespace, not the default one; the xmlns
            // attribute itself, present only when kept above, gets the xmlns URI.
            if (qname == XMLNS_ATTRIBUTE) {
                uri = XMLNS_ATTRIBUTE_NS_URI;
                localName = qname;
            } else if ((pos = qname.indexOf(':')) == -1) {
                uri = NULL_NS_URI; // default
                localName = qname;
            } else {
                String prefix = strPool.substring(qname, 0, pos);
                uri = element.getNamespaceURI(prefix);
                localName = strPool.substring(qname, pos + 1);
                if (uri == null || uri.length() == 0) {
                    fatal("NS-004", prefix);
                    continue;
                }
            }

            // Two attributes with the same URI and local name but different prefixes are fatal;
            // each is compared with all earlier ones, so the cost grows with the square of the
            // attribute count.
            for (int j = 0; j < i; j++) {
                if (uri.equals(atts.getURI(j)) && localName.equals(atts.getLocalName(j))) {
                    fatal("DOC-006", qname);
                }
            }
            atts.setURI(i, uri);
            atts.setLocalName(i, localName);
        }

        handler.startElement(element.uri, element.localName, name, atts);
    }

    void endElement() throws SAXException {
        ContentHandler handler = contentHandler;
        if (handler == null)
            return;

        // endPrefixMapping follows endElement, once for each entry in this element's own
        // namespaces list.
        Element element = topElement;
        if (!namespaceAware) {
            handler.endElement("", "", element.name);
        } else {
            handler.endElement(element.uri, element.localName, element.name);
            int length = element.namespaces.getLength();
            for (int i = 0; i < length; i++)
                handler.endPrefixMapping(element.namespaces.getPrefix(i));
        }
    }

    void characters(char[] cb, int off, int len, boolean ignorableWhitespace)
        throws SAXException {
        // Empty runs are dropped; the validator learns of text or ignorable white space before the
        // handler receives the characters.
        if (len <= 0) return;
        ContentHandler handler = contentHandler;
        Element element = topElement;
        if (ignorableWhitespace) {
            if (element.validator != null)
                element.validator.whitespace();
            if (handler != null)
                handler.ignorableWhitespace(cb, off, len);
        } else {
            if (element.validator != null)
                element.validator.characters();
            if (handler != null)
                handler.characters(cb, off, len);
        }
    }

    private void skippedEntity(String name) throws SAXException {
        if (contentHandler != null) {
            contentHandler.skippedEntity(name);
        }
    }

    void processingInstruction(String target, String data)
        throws SAXException {
        if (contentHandler != null) {
            contentHandler.processingInstruction(target, data);
        }
    }

    /**
     * With no resolver or a null result, the system ID is used directly; a resolved source lacking
     * a system ID gets the original one so relative references inside it can still be resolved.
     */
    InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
        InputSource input = null;
        if (resolver != null) {
            input = resolver.resolveEntity(publicId, systemId);
        }
        if (input == null) {
            input = new InputSource(systemId);
        } else if (input.getSystemId() == null) {
            input.setSystemId(systemId);
        }
        return input;
    }


    //-------------------- Inner classes  --------------------

    private static abstract class Markupdecl {
        /**
         * Set from inExternalSubset when the declaration is read; validation of standalone
         * documents consults it.
         */
        boolean fromExtSubset;
    }

    private static abstract class EntityDecl
        extends Markupdecl {
        String name;
    }

    // [68] EntityRef ::= '&' Name ';' [WFC: Entity Declared]
    private static class InternalEntity
        extends EntityDecl {
        /**
         * Replacement text read by the new reader when the entity is pushed.
         */
        char[] value;
        
        InternalEntity(String name, char[] value) {
            this.name = name;
            this.value = value;
        }
    }

    private static class ExternalEntity
        extends EntityDecl {
        String publicId;
        String systemId;
        /**
         * Non-null only for unparsed entities declared with NDATA.
         */
        String notation;
    }

    private static class AttributeDecl
        extends Markupdecl {
        String name;
        int type;
        /**
         * Allowed names for NOTATION and enumerated types, null for the others.
         */
        String[] values;
        String defaultValue;
        boolean required;
        boolean fixed;
        
        static final int CDATA = 1;
        static final int ID = 2;
        static final int IDREF = 3;
        static final int IDREFS = 4;
        static final int ENTITY = 5;
        static final int ENTITIES = 6;
        static final int NMTOKEN = 7;
        static final int NMTOKENS = 8;
        static final int NOTATION = 9;
        static final int ENUMERATION = 10;

        /**
         * Maps a keyword to its type constant by dispatching on the first character; unknown
         * keywords yield -1, which scanAttDef treats as fatal.
         */
        static int forTypeName(String model) {
            switch (model.charAt(0)) {
            case 'C':
                if (model.equals("CDATA")) return CDATA;
                break;
            case 'E':
                if (model.equals("ENTITY")) return ENTITY;
                if (model.equals("ENTITIES")) return ENTITIES;
                break;
            case 'I':
                if (model.equals("ID")) return ID;
                if (model.equals("IDREF")) return IDREF;
                if (model.equals("IDREFS")) return IDREFS;
                break;
            case 'N':
                if (model.equals("NMTOKEN")) return NMTOKEN;
                if (model.equals("NMTOKENS")) return NMTOKENS;
                if (model.equals("NOTATION")) return NOTATION;
                break;
            default:
                break;
            }
            return -1;
        }

        private String typeDecl;
        
        /**
         * Returns the type keyword for handlers and attribute reports; NOTATION and enumerated
         * types build their list once and cache it, so NOTATION with values a and b gives
         * "NOTATION(a|b)".
         */
        String getTypeDecl() {
            switch (type) {
            case CDATA: return "CDATA";
            case ID: return "ID";
            case IDREF: return "IDREF";
            case IDREFS: return "IDREFS";
            case ENTITY: return "ENTITY";
            case ENTITIES: return "ENTITIES";
            case NMTOKEN: return "NMTOKEN";
            case NMTOKENS: return "NMTOKENS";
            case NOTATION:
            case ENUMERATION:
                if (typeDecl == null) {
                    SBuf sbuf = new SBuf();
                    if (type == NOTATION) sbuf.append("NOTATION");
                    sbuf.append('(');
                    assert(values != null && values.length > 0);
                    sbuf.append(values[0]);
                    for (int i = 1; i < values.length; i++) {
                        sbuf.append('|');
                        sbuf.append(values[i]);
                    }
                    sbuf.append(')');
                    typeDecl = sbuf.toString();
                }
                return typeDecl;
            default:
                assert(false);
            }
            return null;
        }

        /**
         * Null stands for a plain default value without #FIXED.
         */
        String getDefaultDecl() {
            if (required) return "#REQUIRED";
            if (fixed) return "#FIXED";
            if (defaultValue == null) return "#IMPLIED";
            return null;
        }

        boolean containsValue(String value) {
            if (values == null) return false;
            for (String v : values) {
                if (v.equals(value))
                    return true;
            }
            return false;
        }
    }

    // [45] elementdecl ::= '<!ELEMENT' S Name S contentspec S? '>'
    private static class ElementDecl
        extends Markupdecl {
        String name;

        /**
         * UNKNOW marks a declaration created by ATTLIST, or by a start tag during validation,
         * before any ELEMENT declaration has set its type.
         */
        static final int UNKNOW = 0;
        static final int EMPTY = 1;
        static final int ANY = 2;
        static final int MIXED = 3;
        static final int CHILDREN = 4;
        int type;
        
        /**
         * Child names allowed in mixed content; null allows none.
         */
        String[] mixed;

        /**
         * Start node of the compiled children model; its last field is the accepting node.
         */
        NFA children;
        /**
         * Cached validator reused by getElementValidator; stored for EMPTY and MIXED types.
         */
        ElementValidator validator;
        /**
         * Passed to the character-data scanners for this element's content; true for EMPTY and
         * children models.
         */
        boolean ignoreSpace;
        /**
         * Declared attributes keyed by pooled name.
         */
        Map<String, AttributeDecl> attributes = new IdentityHashMap<String, AttributeDecl>();

        /**
         * Name of the element's ID attribute, used to detect a second one.
         */
        String id;

        ElementDecl(String name) {
            this.name = name;
        }
    }


    //-------------------- Element validators --------------------

    private static class ElementValidator {
        
        /**
         * Each hook does nothing here; subclasses override only the events their content model
         * restricts.
         */
        public void element(String name) throws SAXException {
            // no-op
        }
        
        public void characters() throws SAXException {
            // no-op
        }

        public void whitespace() throws SAXException {
            // no-op
        }

        public void done() throws SAXException {
            // no-op
        }
    }

    private class EmptyValidator
        extends ElementValidator {
        
        /**
         * EMPTY elements may contain neither child elements nor character data; white space still
         * goes to the inherited no-op.
         */
        public void element(String name) throws SAXException {
            error("VAL-019");
        }
        
        public void characters() throws SAXException {
            error("VAL-019");
        }
    }

    private class MixedValidator
        extends ElementValidator {
        private ElementDecl element;
        
        MixedValidator(ElementDecl element) {
            this.element = element;
        }
        
        /**
         * A child is accepted only if its name is among the declared mixed names; character data
         * passes through the inherited no-op.
         */
        public void element(String name) throws SAXException {
            if (element.mixed != null) {
                for (String token : element.mixed)
                    if (name.equals(token))
                        return;
            }
            error("VAL-020", name);
        }
    }

    // [47] children ::= (choice | seq) ('?' | '*' | '+')?
    // [48] cp ::= (Name | choice | seq) ('?' | '*' | '+')?
    // [49] choice ::= '(' S? cp ( S? '|' S? cp )+ S? ')'
    // [50] seq ::= '(' S? cp ( S? ',' S? cp )* S? ')'
    private class ChildrenValidator
        extends ElementValidator {
        
        private ElementDecl element;
        private NFA start;
        private NFA end;
        private NFAState state;
        private boolean accept;
        private Stack<NFA> stack;
        /**
         * Spare buffer that move swaps with state, so no new set is allocated per child.
         */
        private NFAState new_state;

        /**
         * Starts in the epsilon closure of the start node, so accept is already true when the
         * model allows no children at all.
         */
        ChildrenValidator(ElementDecl element) {
            this.element = element;
            start = element.children;
            end = start.last;
            stack = new Stack<NFA>();
            state = new NFAState();
            new_state = new NFAState();
            state.add(start);
            e_closure();
        }

        /**
         * Expands state with every node reachable by epsilon edges, using stack as a work list;
         * NFAState.add returns false for nodes already present, which stops the cycles made by '*'
         * and '+'. accept becomes true if the end node is reached.
         */
        private void e_closure() {
            if (state.isEmpty()) return;
            for (int i = 0; i < state.size; i++) {
                stack.push(state.get(i));
            }
            accept = false;
            while (!stack.empty()) {
                NFA p = stack.pop();
                if (p == end) accept = true;
                if (p.edge == NFA.EPSILON) {
                    if (p.next != null && state.add(p.next))
                        stack.push(p.next);
                    if (p.next2 != null && state.add(p.next2))
                        stack.push(p.next2);
                }
            }
        }
    
        /**
         * Builds the next state from nodes whose edge is the name, compared by identity since
         * names are pooled, then swaps the buffers so new_state keeps the previous state.
         */
        private void move(String name) {
            NFAState next_state = new_state;
            next_state.clear();
            for (int i = 0; i < state.size; i++) {
                NFA p = state.get(i);
                if (p.edge == name)
                    next_state.add(p.next);
            }
            new_state = state;
            state = next_state;
        }
    
        public void done()
            throws SAXException {
            // accept reflects the closure after the last child, so a non-accepting state here
            // means required children are missing.
            if (!accept)
                error("VAL-021", element.name);
            if (element.validator != null) {
                stack.clear();
                state.clear();
                state.add(start);
                e_closure();
                element.validator = this;
            }
        }
    
        public void element(String name)
            throws SAXException {
            move(name);
            e_closure();
            // When no node accepts this child the error is reported and the previous state is
            // swapped back, so the bad child is ignored and checking continues.
            if (state.isEmpty()) {
                error("VAL-020", name);
                NFAState tmp = state;
                state = new_state;
                new_state = tmp;
            }
        }

        // Character data is not allowed in child content
        public void characters()
            throws SAXException {
            error("VAL-022", element.name);
        }

        // A standalone document may not rely on ignorable whitespace
        // from an element declared in the external subset.
        public void whitespace()
            throws SAXException {
            if (standalone && element.fromExtSubset)
                error("VAL-028");
        }
    }

    // Collection for NFA states.
    private static class NFAState {
        /**
         * Small set of NFA nodes with linear duplicate checks; the array grows by ten slots when
         * full.
         */
        NFA[] set = new NFA[10];
        int size;

        final boolean isEmpty() {
            return size == 0;
        }
        
        final boolean add(NFA p) {
            for (int i = 0; i < size; i++) {
                if (set[i] == p)
                    // don't add twice
                    return false;
            }
            if (size >= set.length) {
                NFA[] new_set = new NFA[set.length + 10];
                System.arraycopy(set, 0, new_set, 0, set.length);
                set = new_set;
            }
            set[size++] = p;
            return true;
        }

        final NFA get(int index) {
            return set[index];
        }
        
        final void clear() {
            size = 0;
        }
    }


    private static class Element {
        /**
         * Links the open-element stack while the element is open and the free list after it is
         * closed.
         */
        Element parent;
        String name;
        int startLine;
        /**
         * Validator for this element's own content, or null.
         */
        ElementValidator validator;
        boolean ignoreSpace;

        // Namespace support
        String uri;
        String localName;
        /**
         * Namespaces declared on this element itself, which endElement ends.
         */
        Namespaces namespaces = new Namespaces();
        /**
         * Default namespace in scope, inherited from the parent in init.
         */
        String defaultNamespace;        
        /**
         * Prefix bindings in scope, shared with the parent until this element declares a prefix.
         */
        Map<String, String> prefixMap;
        /**
         * Marks that prefixMap is already this element's own copy, so further declarations on the
         * same element add to it without copying again.
         */
        boolean prefixMapDirty;

        /**
         * Resets a possibly reused object; the root starts with an empty default namespace and no
         * prefix map.
         */
        void init(Element parent) {
            this.name = null;
            this.startLine = -1;
            this.validator = null;
            this.ignoreSpace = false;
            this.uri = null;
            this.localName = null;
            if (parent != null) {
                this.defaultNamespace = parent.defaultNamespace;
                this.prefixMap = parent.prefixMap;
            } else {
                this.defaultNamespace = "";
                this.prefixMap = null;
            }
            prefixMapDirty = false;
            namespaces.clear();
        }

        /**
         * Copy-on-write: the first prefixed declaration on an element copies the inherited map, or
         * creates one, so the parent's bindings stay untouched, while an empty prefix sets the
         * default namespace. For <a xmlns:p='u1'><b xmlns:p='u2'/></a>, b copies a's map before
         * rebinding p, and a keeps u1.
         */
        void addNamespace(String prefix, String uri) {
            namespaces.addNamespace(prefix, uri);
            if (prefix.length() == 0) {
                defaultNamespace = uri;
            } else {
                if (prefixMap == null) {
                    prefixMap = new IdentityHashMap<String, String>();
                } else if (!prefixMapDirty) {
                    prefixMap = new IdentityHashMap<String, String>(prefixMap);
                }
                prefixMap.put(prefix, uri);
                prefixMapDirty = true;
            }
        }
        
        Namespaces getNamespaces() {
            return namespaces;
        }
        
        String getDefaultNamespace() {
            return defaultNamespace;
        }

        /**
         * The xml and xmlns prefixes resolve to their fixed URIs; other prefixes are looked up by
         * identity, so they must be pooled.
         */
        String getNamespaceURI(String prefix) {
            if (prefix == null || prefix.length() == 0) {
                return defaultNamespace;
            } else if (prefix.equals("xml")) {
                return "http://www.w3.org/XML/1998/namespace";
            } else if (prefix.equals("xmlns")) {
                return "http://www.w3.org/2000/xmlns/";
            } else {
                if (prefixMap != null) {
                    return prefixMap.get(prefix);
                } else {
                    return null;
                }
            }
        }
        
        /**
         * Fixed prefixes first, then a prefix bound to uri (which one is unspecified when several
         * are), then the empty prefix when uri is the default namespace; null if none applies.
         */
        String getPrefix(String uri) {
            if (uri.equals("http://www.w3.org/XML/1998/namespace")) {
                return "xml";
            } else if (uri.equals("http://www.w3.org/2000/xmlns/")) {
                return "xmlns";
            }
            if (prefixMap != null) {
                for (Map.Entry<String,String> e : prefixMap.entrySet()) {
                    if (uri.equals(e.getValue()))
                        return e.getKey();
                }
            }
            if (uri.equals(defaultNamespace))
                return "";
            return null;
        }
        
        /**
         * Collects from this element and each ancestor every prefix bound to uri, plus the empty
         * prefix where uri is the default namespace; returns an empty iterator when there are
         * none.
         */
        Iterator<String> getPrefixes(String uri) {
            Set<String> result = null;
            Element e = this;
            while (e != null) {
                if (e.defaultNamespace != null && uri.equals(e.defaultNamespace)) {
                    if (result == null)
                        result = new HashSet<String>();
                    // the default namespace has the empty prefix
                    result.add("");
                }
                if (e.prefixMap != null) {
                    for (Map.Entry<String, String> x : e.prefixMap.entrySet()) {
                        if (uri.equals(x.getValue())) {
                            if (result == null)
                                result = new HashSet<String>();
                            result.add(x.getKey());
                        }
                    }
                }
                e = e.parent;
            }
            if (result == null) {
                result = Collections.emptySet();
            }
            return result.iterator();
        }
    }
}
