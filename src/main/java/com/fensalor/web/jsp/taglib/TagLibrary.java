/*
 * Turns a JSP taglib reference, either a URI or a tag-file directory, into a parsed tag library
 * and caches the result per server context root and resolved location. The static entry points
 * resolve the location and check the shared cache under its own lock. On a miss or a detected
 * change, they build a new instance and fill it through loadFromURI (TLD file or jar) or
 * loadFromTagDir (.tag/.tagx listing plus an optional implicit.tld). The result is wrapped in a
 * TagLibraryInfoImpl. isModified decides reloads, resetCacheForContext drops a module's entries,
 * and getSimplifiedTagLibraryInfo reads only the uri and listener classes of a TLD.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.Descriptor;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.server.VMOptions;
import com.fensalor.util.BeanUtils;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Holds the parsed content of one tag library; instances are created only by the static factories
 * and filled by exactly one of the two load methods before being cached.
 */
public final class TagLibrary
{
    /**
     * Prefix every tag directory must start with; it is also stripped from the directory to derive
     * the short name.
     */
    private final static String WEB_INF_TAGS = "/WEB-INF/tags/";
    /**
     * Location of the TLD inside a taglib jar or exploded jar directory, resolved relative to that
     * archive's base URL.
     */
    private final static String TLD_ENTRY = "META-INF/taglib.tld";

    /**
     * A cache of parsed taglibs, keyed by context root and taglib uri.
     */
    private static Map<TLDKey, TagLibrary> cache = Utils.newMap();

    /**
     * Owning web module; resetCacheForContext matches entries against it by identity, not equals.
     */
    WebModule webapp;

    /**
     * The resolved location (not the URI the page wrote), which is also the cache key's uri part.
     */
    String uri;
    /**
     * Base URL of the jar or directory that packages the TLD; null for tag directories and for TLD
     * files found under WEB-INF outside any META-INF directory.
     */
    URL tlibURL;
    /**
     * The TLD or jar actually read; its timestamp drives isModified, and it stays null for
     * tag-directory libraries.
     */
    URL resource;
    /**
     * Set only by loadFromTagDir; a non-null value selects the file-list comparison in isModified.
     */
    String tagdir;
    /**
     * Timestamp of resource taken after a successful load; 0 when the protocol gives no time or
     * the lookup fails.
     */
    long lastModified;
    /**
     * Null when the TLD has no validator element or its class could not be loaded.
     */
    TagLibraryValidator validator;
    /**
     * Replaced wholesale after parsing; tag-directory libraries get an empty array here and in
     * functions.
     */
    TagInfo[] tags;
    TagFileInfo[] tagfiles;
    FunctionInfo[] functions;
    String tlibversion;
    String jspversion;
    String shortname;
    /**
     * Taken from either a uri or a urn element of the TLD, whichever appears last.
     */
    String urn;
    String info;


    /**
     * Returns null, after logging, for an empty URI, a missing or unreadable resource, or a
     * malformed URL. Otherwise it returns a wrapper around the cached or freshly loaded library.
     * The JSP config mapping takes precedence over resolving the URI against the page's own path.
     */
    public static TagLibraryInfoImpl getTagLibraryInfoFromURI(JspCompilationContext context,
                                                              String prefix,
                                                              String uri,
                                                              String jspuri)
    {
        // Checked before any lookup so a null URI never reaches the config map or string
        // operations below.
        if (uri == null || uri.length() == 0) {
            context.getLog().error(null, "ERR_MALFORMED_TAGLIB_URI", uri);
            return null;
        }

        WebModule webapp = context.getWebModule();

        // Look for taglib location in the JSP configuration.
        // If found, it will be the location of a TLD or a JAR file.
        // The returned relative location will be made absolute.
        String originalURI = uri;
        // A mapped location that is neither rooted nor an absolute URI is taken under WEB-INF; for
        // example "tlds/x.tld" becomes "/WEB-INF/tlds/x.tld" before normalization.
        String location = webapp.getJspConfig().getTagLibLocation(uri);
        if (location != null) {
            uri = location;
            if (!uri.startsWith("/") && !FileUtil.isAbsoluteURI(uri)) {
                // if not absolute, take as relative from /WEB-INF
                uri = "/WEB-INF/" + uri;
                uri = FileUtil.normalize(uri);
            }
        }
        else if (!uri.startsWith("/") && !FileUtil.isAbsoluteURI(uri)) {
            // if uri is relative, resolve abstract location of the jsp.
            uri = jspuri.substring(0, jspuri.lastIndexOf('/') + 1) + uri;
            uri = FileUtil.normalize(uri);
            // Outside strict mode a result lacking a leading slash, as when jspuri has none, is
            // made rooted so it matches the rooted form used elsewhere.
            if (!VMOptions.strict()) {
                if (!uri.startsWith("/")) {
                    uri = "/" + uri;
                }
            }
        }

        TagLibrary taglib;
        // Lookup, load and insert run under the same lock, so two compilations cannot load the
        // same library concurrently; the cost is that parsing happens while the lock is held.
        synchronized (cache) {
            TLDKey key = new TLDKey(webapp.getServerContextRoot(), uri);
            taglib = cache.get(key);
            // A stale entry is reloaded into a new instance; if that reload fails, null is
            // returned and the old entry remains in the map, so the next call retries.
            if (taglib == null || taglib.isModified()) {
                try {
                    taglib = new TagLibrary(webapp, uri);
                    // loadFromURI has already logged the reason for a false result.
                    if (!taglib.loadFromURI(context, uri)) {
                        return null;
                    }
                    cache.put(key, taglib);
                    context.getLog().info("MSG_TAGLIB_LOAD_SUCCEED", uri);
                }
                catch (MalformedURLException ex) {
                    context.getLog().error(null, "ERR_MALFORMED_TAGLIB_URI", uri);
                    return null;
                }
            }
        }

        // The page-facing URI passed on is the one written in the page, not the resolved location
        // used for caching.
        return new TagLibraryInfoImpl(prefix, originalURI, webapp, taglib);


    }

    /**
     * Same cache-and-load flow as the URI variant, but for a tag-file directory; returns null
     * after logging when the directory is outside the allowed prefix or holds no tag files.
     */
    public static TagLibraryInfoImpl
            getTagLibraryInfoFromTagDir(JspCompilationContext context, String prefix, String tagdir)
    {
        tagdir = FileUtil.normalize(tagdir);
        // The trailing slash makes "/WEB-INF/tags" pass the prefix check and share a cache key
        // with "/WEB-INF/tags/".
        if (!tagdir.endsWith("/")) {
            tagdir = tagdir + "/";
        }

        if (!tagdir.startsWith(WEB_INF_TAGS)) {
            context.getLog().error(null, "ERR_INVALID_TAGDIR", tagdir);
            return null;
        }

        WebModule webapp = context.getWebModule();

        TagLibrary taglib;
        synchronized (cache) {
            TLDKey key = new TLDKey(webapp.getServerContextRoot(), tagdir);
            taglib = cache.get(key);
            // A changed listing of tag files, or a vanished directory, counts as modified and
            // triggers a reload.
            if (taglib == null || taglib.isModified()) {
                taglib = new TagLibrary(webapp, tagdir);
                if (!taglib.loadFromTagDir(context, tagdir)) {
                    return null;
                }
                cache.put(key, taglib);
                context.getLog().info("MSG_TAGLIB_LOAD_SUCCEED", tagdir);
            }
        }

        // The normalized directory stands in the uri position of the returned wrapper.
        return new TagLibraryInfoImpl(prefix, tagdir, webapp, taglib);
    }

    /**
     * Removes through the iterator so entries can be dropped while walking the map's values;
     * matching is by module identity.
     */
    public static void resetCacheForContext(WebModule webapp)
    {
        synchronized (cache) {
            Iterator<TagLibrary> iterator = cache.values().iterator();
            while (iterator.hasNext()) {
                TagLibrary taglib = iterator.next();
                if (taglib.webapp == webapp) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Reads only the uri and listener-class values of a TLD without creating or caching a
     * TagLibrary; uri is null if absent, and a later uri element overwrites an earlier one.
     */
    public static SimplifiedTagLibraryInfo
            getSimplifiedTagLibraryInfo(URL url) throws IOException, ScanException
    {
        XmlReader in = XmlReader.open(url, XmlUtil.getDefaultResolver());
        String uri = null;
        List<String> listeners = Utils.newList();
        try {
            in.takeStart("taglib");
            while (!in.atEnd()) {
                String name = in.peekStart();
                if (name.equals("uri")) {
                    uri = in.takeLeaf("uri");
                }
                else if (name.equals("listener")) {
                    // Each listener element holds an optional description group followed by
                    // exactly one listener-class.
                    in.takeStart();
                    Descriptor.skipDesciptionGroup(in);
                    listeners.add(in.takeLeaf("listener-class"));
                    in.takeEnd();
                }
                else {
                    in.skipBranch();
                }
            }
            in.takeEnd("taglib");
        }
        finally {
            // Closed in finally so the stream is released even when the document is malformed.
            in.close();
        }
        return new SimplifiedTagLibraryInfo(uri, listeners.toArray(new String[0]));
    }

    /**
     * Only records the owner and key location; all other fields stay unset until a load method
     * runs.
     */
    private TagLibrary(WebModule webapp, String uri)
    {
        this.webapp = webapp;
        this.uri = uri;
    }

    /**
     * Locates the resource, derives tlibURL from its protocol, and parses the TLD. For a ".jar"
     * URI the TLD is taken from META-INF/taglib.tld inside it. The modification time is recorded
     * last. Returns false after logging on any lookup or parse failure; a malformed absolute URI
     * propagates as MalformedURLException to the caller, which logs it.
     */
    private boolean loadFromURI(JspCompilationContext context, String uri) throws MalformedURLException
    {
        Log log = context.getLog();

        if (FileUtil.isAbsoluteURI(uri)) {
            this.resource = new URL(uri);
        }
        else {
            // Relative locations go through the module's resource lookup, so they are resolved
            // against the web application's content.
            this.resource = webapp.getResource(uri);
            if (resource == null) {
                log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
                return false;
            }
        }

        if (resource.getProtocol().equals("jar")) {
            // A path such as "file:/x/lib.jar!/META-INF/a.tld" is cut at "!/" to
            // "file:/x/lib.jar", which is then turned back into a jar base URL.
            String baseuri = resource.getPath();
            if (baseuri.indexOf("!/") != -1) {
                baseuri = baseuri.substring(0, baseuri.indexOf("!/"));
            }
            tlibURL = FileUtil.getJarURL(new URL(baseuri));
        }
        else if (resource.getProtocol().equals("file")) {
            File tlibpath = new File(resource.getPath());
            // Walks up from the TLD: the first META-INF ancestor's parent becomes tlibURL, but
            // reaching WEB-INF first gives null. "/app/WEB-INF/classes/META-INF/x.tld" yields
            // "/app/WEB-INF/classes", while "/app/WEB-INF/tlds/x.tld" yields null.
            if (!uri.endsWith(".jar")) {
                while (tlibpath != null) {
                    if (tlibpath.getName().equals("META-INF")) {
                        tlibpath = tlibpath.getParentFile();
                        break;
                    }
                    else if (tlibpath.getName().equals("WEB-INF")) {
                        tlibpath = null;
                        break;
                    }
                    tlibpath = tlibpath.getParentFile();
                }
                if (tlibpath != null) {
                    tlibURL = FileUtil.getFileURL(tlibpath);
                }
                else {
                    tlibURL = null;
                }
            }
            else if (tlibpath.isFile()) {
                tlibURL = FileUtil.getJarURL(FileUtil.getFileURL(tlibpath));
            }
            else {
                // A ".jar" path naming a directory is treated as an exploded jar, so both resource
                // and tlibURL point at the directory itself.
                tlibURL = resource = FileUtil.getFileURL(tlibpath);
            }
        }
        else {
            // Protocols other than jar and file are not supported and are reported as not found.
            log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
            return false;
        }

        if (uri.endsWith(".jar")) {
            // Only file resources are accepted here, so a jar: URL whose path ends in ".jar" is
            // rejected.
            if (!resource.getProtocol().equals("file")) {
                log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
                return false;
            }
            try {
                URL baseURL;
                // An exploded jar is read as a plain directory, an archive through a jar URL; in
                // both cases TLD_ENTRY is resolved relative to that base.
                if (new File(resource.getFile()).isDirectory()) {
                    baseURL = resource;
                }
                else {
                    baseURL = FileUtil.getJarURL(resource);
                }
                URL url = new URL(baseURL, TLD_ENTRY);
                parseTLD(url, log);
            }
            catch (FileNotFoundException ex) {
                // A jar without META-INF/taglib.tld is reported as a missing TLD rather than a
                // missing taglib.
                log.error(null, "ERR_TLD_NOT_FOUND", uri);
                return false;
            }
            catch (IOException ex) {
                log.error(null, "ERR_TLD_LOAD_FAILED", uri, ex.toString());
                return false;
            }
            catch (ScanException ex) {
                Location loc = new Location(ex.getSystemId(), ex.getLineNumber());
                log.error(loc, "ERR_TLD_PARSE_FAILED", uri, ex.toString());
                return false;
            }

            // The jar joins the module class loader only after its TLD parsed, so tag, TEI and
            // validator classes named in later pages can be loaded from it.
            ServletClassLoader loader = webapp.getClassLoader();
            loader.addURL(resource);
        }
        else {
            try {
                parseTLD(resource, log);
            }
            catch (FileNotFoundException ex) {
                log.error(null, "ERR_TAGLIB_NOT_FOUND", uri);
                return false;
            }
            catch (IOException ex) {
                log.error(null, "ERR_TLD_LOAD_FAILED", uri, ex.toString());
                return false;
            }
            catch (ScanException ex) {
                Location loc = new Location(ex.getSystemId(), ex.getLineNumber());
                log.error(loc, "ERR_TLD_PARSE_FAILED", uri, ex.toString());
                return false;
            }
        }

        // For a ".jar" URI this is the jar file's own time, so any change to the archive triggers
        // a reload.
        lastModified = getLastModified(resource);

        return true;
    }

    /**
     * Returns a file's modification time or, for jar URLs, the referenced entry's time; an
     * IOException or any other protocol gives 0, so such libraries compare equal and are never
     * reloaded.
     */
    private long getLastModified(URL url)
    {
        if (url.getProtocol().equals("file")) {
            return new File(url.getFile()).lastModified();
        }
        else if (url.getProtocol().equals("jar")) {
            try {
                JarURLConnection juc = (JarURLConnection) url.openConnection();
                return juc.getJarEntry().getTime();
            }
            catch (IOException e) {
                return 0L;
            }
        }
        else {
            return 0L;
        }
    }

    /**
     * Builds a library from the .tag and .tagx files directly in the directory listing, each named
     * after its file. It then applies version and short name from an optional implicit.tld and
     * sets the short name from the path. Returns false after logging when the directory is
     * missing, has no tag files, or its implicit.tld fails to load or declares a 1.x JSP version.
     */
    private boolean loadFromTagDir(JspCompilationContext context, String tagdir)
    {
        Log log = context.getLog();

        this.tagdir = tagdir;
        this.tlibURL = null;

        Set<String> paths = webapp.getResourcePaths(tagdir);
        // A null listing means the directory does not exist in the web application.
        if (paths == null) {
            log.error(null, "ERR_TAGDIR_NO_TAG_FILE", tagdir);
            return false;
        }

        List<TagFileInfo> tmpTagFiles = Utils.newList();
        for (String path : paths) {
            if (!path.endsWith(".tag") && !path.endsWith(".tagx")) {
                continue;
            }
            // The tag name lies between the last slash and the last dot:
            // "/WEB-INF/tags/ui/box.tagx" gives "box".
            int start = path.lastIndexOf('/') + 1;
            int end = path.lastIndexOf('.');
            String tagname = path.substring(start, end);
            TagFileInfo tagfile = new TagFileInfo(tagname, path, null);
            tmpTagFiles.add(tagfile);
        }
        if (tmpTagFiles.size() == 0) {
            log.error(null, "ERR_TAGDIR_NO_TAG_FILE", tagdir);
            return false;
        }

        // implicit.tld is optional; it is parsed only when the module finds it in the directory.
        String implicitTLD = tagdir + "implicit.tld";
        try {
            URL url = webapp.getResource(implicitTLD);
            if (url != null) {
                parseImplicitTLD(url);
            }
        }
        catch (IOException ex) {
            log.error(null, "ERR_TLD_LOAD_FAILED", implicitTLD, ex.toString());
            return false;
        }
        catch (ScanException ex) {
            Location loc = new Location(ex.getSystemId(), ex.getLineNumber());
            log.error(loc, "ERR_TLD_PARSE_FAILED", implicitTLD, ex.toString());
            return false;
        }

        // Without an implicit.tld, or one lacking a value, the library version defaults to "1.0".
        if (tlibversion == null) {
            tlibversion = "1.0";
        }
        // A missing version attribute is allowed; only one that starts with "1." is rejected.
        if (jspversion != null && jspversion.startsWith("1.")) {
            log.error(null, "ERR_TLD_BAD_JSP_VERSION", implicitTLD);
            return false;
        }

        // The short name comes from the path below the prefix: "/WEB-INF/tags/a/b/" becomes "a/b"
        // and then "a-b".
        if (tagdir.equals(WEB_INF_TAGS)) {
            shortname = "tags";
        }
        else {
            String tlibname = tagdir.substring(WEB_INF_TAGS.length());
            if (tlibname.endsWith("/")) {
                tlibname = tlibname.substring(0, tlibname.length() - 1);
            }
            tlibname = tlibname.replace('/', '-');
            shortname = tlibname;
        }

        this.tagfiles = new TagFileInfo[tmpTagFiles.size()];
        tmpTagFiles.toArray(this.tagfiles);
        this.tags = new TagInfo[0];
        this.functions = new FunctionInfo[0];

        return true; // success
    }

    /**
     * A TLD-based library compares the resource's current timestamp with the stored one. A
     * tag-directory library compares the sorted list of .tag/.tagx paths, so adding, removing or
     * renaming files counts, but editing a file's content does not. A vanished directory counts as
     * modified.
     */
    private boolean isModified()
    {
        if (resource != null) {
            long time = getLastModified(resource);
            return time != lastModified;
        }
        else if (tagdir != null) {
            Set<String> paths = webapp.getResourcePaths(tagdir);
            if (paths == null) {
                return true;
            }
            List<String> newTagFiles = Utils.newList();
            for (String file : paths) {
                if (file.endsWith(".tag") || file.endsWith(".tagx")) {
                    newTagFiles.add(file);
                }
            }
            List<String> oldTagFiles = Utils.newList();
            for (TagFileInfo tagFileInfo : tagfiles) {
                oldTagFiles.add(tagFileInfo.getPath());
            }
            // Both lists are sorted because the resource listing is a Set with no defined order,
            // while tagfiles kept the order of the original iteration.
            Collections.sort(newTagFiles);
            Collections.sort(oldTagFiles);
            return !newTagFiles.equals(oldTagFiles);
        }
        else {
            return false;
        }
    }

    /**
     * Reads the version attribute, an optional description group, a required tlib-version and an
     * optional short-name. The short-name value is not kept, because loadFromTagDir derives
     * shortname from the directory path.
     */
    private void parseImplicitTLD(URL url) throws IOException, ScanException
    {
        XmlReader in = XmlReader.open(url, XmlUtil.getDefaultResolver());
        try {
            in.takeStart("taglib");
            jspversion = in.peekAttribute("version");
            Descriptor.skipDesciptionGroup(in);
            tlibversion = in.takeLeaf("tlib-version");
            in.peekLeaf("short-name");
            in.takeEnd("taglib");
        }
        finally {
            in.close();
        }
    }

    /**
     * Accepts both the old and the newer element spellings and fills the header fields and the
     * tag, tag-file and function arrays. Listener and unknown elements are skipped. jspversion
     * starts from the root's version attribute and is overwritten by a jsp-version element if one
     * follows. The arrays are assigned only after the reader closes without error, so a parse
     * failure leaves them unset.
     */
    private void parseTLD(URL url, Log log) throws IOException, ScanException
    {
        XmlReader in = XmlReader.open(url, XmlUtil.getDefaultResolver());

        List<TagInfo> tmpTags = Utils.newList();
        List<TagFileInfo> tmpTagFiles = Utils.newList();
        List<FunctionInfo> tmpFunctions = Utils.newList();

        try {
            in.takeStart("taglib");
            jspversion = in.peekAttribute("version");
            while (!in.atEnd()) {
                String name = in.peekStart();
                if ("tlibversion".equals(name) || "tlib-version".equals(name)) {
                    tlibversion = in.takeLeaf(name);
                }
                else if ("jspversion".equals(name) || "jsp-version".equals(name)) {
                    jspversion = in.takeLeaf(name);
                }
                else if ("shortname".equals(name) || "short-name".equals(name)) {
                    shortname = in.takeLeaf(name);
                }
                else if ("uri".equals(name) || "urn".equals(name)) {
                    urn = in.takeLeaf(name);
                }
                else if ("display-name".equals(name)) {
                    in.takeLeaf(name);
                }
                else if ("small-icon".equals(name)) {
                    in.takeLeaf(name);
                }
                else if ("large-icon".equals(name)) {
                    in.takeLeaf(name);
                }
                else if ("info".equals(name) || "description".equals(name)) {
                    info = in.takeLeaf(name);
                }
                else if ("validator".equals(name)) {
                    validator = readValidatorInfo(in, log);
                }
                else if ("listener".equals(name)) {
                    // Listener classes are not needed for compilation; getSimplifiedTagLibraryInfo
                    // reads them separately.
                    in.skipBranch();
                }
                else if ("tag".equals(name)) {
                    TagInfo tag = readTagInfo(in, log);
                    if (tag != null) {
                        tmpTags.add(tag);
                    }
                }
                else if ("tag-file".equals(name)) {
                    TagFileInfo tagFile = readTagFileInfo(in);
                    if (tagFile != null) {
                        tmpTagFiles.add(tagFile);
                    }
                }
                else if ("function".equals(name)) {
                    FunctionInfo fn = readFunctionInfo(in);
                    if (fn != null) {
                        tmpFunctions.add(fn);
                    }
                }
                else {
                    in.skipBranch();
                }
            }
            in.takeEnd("taglib");
        }
        finally {
            in.close();
        }

        this.tags = new TagInfo[tmpTags.size()];
        tmpTags.toArray(this.tags);
        this.tagfiles = new TagFileInfo[tmpTagFiles.size()];
        tmpTagFiles.toArray(this.tagfiles);
        this.functions = new FunctionInfo[tmpFunctions.size()];
        tmpFunctions.toArray(this.functions);
    }

    /**
     * Reads the description, validator-class and any init-param pairs, then loads the class
     * through the module class loader and creates it with its no-argument constructor. Any failure
     * while loading or creating it is logged and gives null, but the element has already been
     * consumed, so parsing of the rest of the TLD continues. XML structure errors still propagate.
     */
    private TagLibraryValidator readValidatorInfo(XmlReader in, Log log)
            throws ScanException, IOException
    {
        String validatorClass = null;
        Map<String, Object> initParams = Utils.newMap();
        in.takeStart("validator");
        Descriptor.skipDescription(in);
        validatorClass = in.takeLeaf("validator-class");
        while (in.atStart("init-param")) {
            in.takeStart();
            Descriptor.skipDescription(in);
            String name = in.takeLeaf("param-name");
            String value = in.takeLeaf("param-value");
            Descriptor.skipDescription(in);
            initParams.put(name, value);
            in.takeEnd();
        }
        Descriptor.skipDescription(in);
        in.takeEnd("validator");
        try {
            Class tlvClass = webapp.getClassLoader().loadClass(validatorClass);
            TagLibraryValidator tlv = (TagLibraryValidator) tlvClass.newInstance();
            tlv.setInitParameters(initParams);
            return tlv;
        }
        catch (Exception ex) {
            log.error(new Location(in.getLocator()), "ERR_TLV_LOAD_FAILED", validatorClass);
            return null;
        }
    }

    /**
     * Child elements may appear in any order, and a later duplicate overwrites an earlier value.
     * bodyContent defaults to JSP when absent. A TEI class that fails to load is logged and the
     * tag is still returned with a null TEI. Attributes receive the tag class seen so far, so an
     * attribute placed before tag-class gets null and its type falls back to Object.
     */
    private TagInfo readTagInfo(XmlReader in, Log log) throws ScanException, IOException
    {
        String tagName = null;
        String tagClass = null;
        TagExtraInfo tei = null;
        String bodyContent = TagInfo.BODY_CONTENT_JSP;
        String displayName = null;
        String smallIcon = null;
        String largeIcon = null;
        String info = null;
        List<TagVariableInfo> tmpVars = Utils.newList();
        List<TagAttributeInfo> tmpAtts = Utils.newList();
        boolean hasDynamicAtts = false;

        in.takeStart("tag");
        while (!in.atEnd()) {
            String name = in.peekStart();
            if ("name".equals(name)) {
                tagName = in.takeLeaf(name);
            }
            else if ("tagclass".equals(name) || "tag-class".equals(name)) {
                tagClass = in.takeLeaf(name);
            }
            else if ("teiclass".equals(name) || "tei-class".equals(name)) {
                String teiClass = in.takeLeaf(name);
                try {
                    Class c = webapp.getClassLoader().loadClass(teiClass);
                    tei = (TagExtraInfo) c.newInstance();
                }
                catch (Exception ex) {
                    log.error(new Location(in.getLocator()), "ERR_TEI_LOAD_FAILED", teiClass);
                }
            }
            else if ("bodycontent".equals(name) || "body-content".equals(name)) {
                bodyContent = in.takeLeaf(name);
            }
            else if ("display-name".equals(name)) {
                displayName = in.takeLeaf(name);
            }
            else if ("small-icon".equals(name)) {
                smallIcon = in.takeLeaf(name);
            }
            else if ("large-icon".equals(name)) {
                largeIcon = in.takeLeaf(name);
            }
            else if ("icon".equals(name)) {
                // The newer icon element nests both icon names; each is read only if present.
                in.takeStart();
                smallIcon = in.peekLeaf("small-icon");
                largeIcon = in.peekLeaf("large-icon");
                in.takeEnd();
            }
            else if ("info".equals(name) || "description".equals(name)) {
                info = in.takeLeaf(name);
            }
            else if ("variable".equals(name)) {
                TagVariableInfo var = readVariableInfo(in, log);
                if (var != null) {
                    tmpVars.add(var);
                }
            }
            else if ("attribute".equals(name)) {
                TagAttributeInfo att = readAttributeInfo(in, tagClass, log);
                if (att != null) {
                    tmpAtts.add(att);
                }
            }
            else if ("dynamic-attributes".equals(name)) {
                hasDynamicAtts = in.takeBoolean(name);
            }
            else {
                in.skipBranch();
            }
        }
        in.takeEnd("tag");

        TagVariableInfo[] vars = new TagVariableInfo[tmpVars.size()];
        tmpVars.toArray(vars);
        TagAttributeInfo[] atts = new TagAttributeInfo[tmpAtts.size()];
        tmpAtts.toArray(atts);
        return new TagInfo(tagName, tagClass, bodyContent, info, null, tei, atts,
            displayName, smallIcon, largeIcon, vars, hasDynamicAtts);
    }

    /**
     * Requires name-given or name-from-attribute; without either, it logs and returns null.
     * Defaults are a String class, declare true and NESTED scope. An unrecognized scope value is
     * logged and leaves NESTED in place.
     */
    private TagVariableInfo readVariableInfo(XmlReader in, Log log)
            throws ScanException, IOException
    {
        String nameGiven = null;
        String nameFromAttribute = null;
        String variableClass = null;
        boolean declare = true;
        int scope = VariableInfo.NESTED;

        in.takeStart("variable");
        Descriptor.skipDescription(in);
        if (in.atStart("name-given")) {
            nameGiven = in.takeLeaf("name-given");
        }
        else if (in.atStart("name-from-attribute")) {
            nameFromAttribute = in.takeLeaf("name-from-attribute");
        }
        else {
            log.error(new Location(in.getLocator()), "ERR_VARIABLE_NO_NAME");
            return null;
        }

        variableClass = in.peekLeaf("variable-class");
        if (variableClass == null) {
            variableClass = "java.lang.String";
        }
        if (in.atStart("declare")) {
            declare = in.takeBoolean("declare");
        }
        if (in.atStart("scope")) {
            String s = in.takeLeaf("scope");
            if (s.equals("NESTED")) {
                scope = VariableInfo.NESTED;
            }
            else if (s.equals("AT_BEGIN")) {
                scope = VariableInfo.AT_BEGIN;
            }
            else if (s.equals("AT_END")) {
                scope = VariableInfo.AT_END;
            }
            else {
                log.error(new Location(in.getLocator()), "JSP_VARIABLE_ILLEGAL_SCOPE_VALUE");
            }
        }
        Descriptor.skipDescription(in);
        in.takeEnd("variable");

        return new TagVariableInfo(nameGiven, nameFromAttribute, variableClass, declare, scope);
    }

    /**
     * Reads the children in a fixed order within each pass of the loop, so one pass consumes them
     * when they follow the schema order; otherwise further passes pick up the rest. After parsing,
     * fragment and deferred flags override the declared type, and if no type remains it is derived
     * from the tag class's setter.
     */
    private TagAttributeInfo readAttributeInfo(XmlReader in, String tagClass, Log log)
            throws ScanException, IOException
    {
        String name = null;
        boolean required = false;
        boolean rtexprvalue = false;
        String type = null;
        boolean fragment = false;
        boolean deferredValue = false;
        boolean deferredMethod = false;
        String expectedType = null;
        String methodSignature = null;

        in.takeStart("attribute");
        Descriptor.skipDescription(in);

        while (in.atStart()) {
            if (in.atStart("name")) {
                name = in.takeLeaf("name");
            }
            if (in.atStart("required")) {
                required = in.takeBoolean("required");
            }
            if (in.atStart("rtexprvalue")) {
                rtexprvalue = in.takeBoolean("rtexprvalue");
            }
            if (in.atStart("type")) {
                type = in.takeLeaf("type");
            }
            if (in.atStart("deferred-value")) {
                in.takeStart("deferred-value");
                deferredValue = true;
                expectedType = in.peekLeaf("type");
                in.takeEnd("deferred-value");
            }
            else if (in.atStart("deferred-method")) {
                in.takeStart("deferred-method");
                deferredMethod = true;
                methodSignature = in.peekLeaf("method-signature");
                in.takeEnd("deferred-method");
            }
            if (in.atStart("fragment")) {
                fragment = in.takeBoolean("fragment");
            }
            Descriptor.skipDescription(in);
            // Ends the loop once the closing attribute tag is reached, so takeEnd below consumes
            // exactly that element.
            if (in.atEnd("attribute")) {
                break;
            }
        }
        in.takeEnd("attribute");

        // Taken after the element closes, so the errors below point at the end of the attribute.
        Location loc = new Location(in.getLocator());
        // A fragment attribute's type is forced to JspFragment and marked as accepting runtime
        // expressions, even when a different type was declared and logged.
        if (fragment) {
            if (type != null && !type.equals("javax.servlet.jsp.tagext.JspFragment")) {
                log.error(loc, "JSP_SPECIFY_ATTRIBUTE_TYPE_FOR_FRAGMENT");
            }
            type = "javax.servlet.jsp.tagext.JspFragment";
            rtexprvalue = true;
        }
        if (deferredValue && deferredMethod) {
            log.error(loc, "JSP_BOTH_DEFERRED_VALUE_AND_METHOD");
        }
        // Deferred attributes take Object when runtime expressions are allowed; otherwise they
        // take ValueExpression or MethodExpression. For example, deferred-value with rtexprvalue
        // false becomes "javax.el.ValueExpression".
        if (deferredValue || deferredMethod) {
            if (rtexprvalue) {
                type = "java.lang.Object";
            }
            else if (deferredValue) {
                type = "javax.el.ValueExpression";
            }
            else if (deferredMethod) {
                type = "javax.el.MethodExpression";
            }
        }

        if (type == null || type.length() == 0) {
            // derive the type from the tag's setter, falling back to Object
            type = "java.lang.Object";
            try {
                // Any failure here, such as a null or unloadable tag class, is caught and leaves
                // the type as Object.
                Class tc = webapp.getClassLoader().loadClass(tagClass);
                Method write = BeanUtils.getWriteMethod(tc, name);
                if (write != null) {
                    Class typeClass = write.getParameterTypes()[0];
                    String brackets = "";
                    // Array types are spelled out in source form: a String[][] parameter is
                    // unwrapped twice, giving "java.lang.String[][]" rather than the JVM name that
                    // Class.getName returns for arrays.
                    while (typeClass.isArray()) {
                        brackets += "[]";
                        typeClass = typeClass.getComponentType();
                    }
                    type = typeClass.getName() + brackets;
                }
            }
            catch (Throwable ex) {
                // ignore to use Object as the type
            }
        }

        return new TagAttributeInfo(name, required, type, rtexprvalue, fragment,
            null, deferredValue, deferredMethod, expectedType, methodSignature);
    }

    /**
     * Requires name then path after the description group and skips the optional example and
     * tag-extension; the tag info itself is left null.
     */
    private TagFileInfo readTagFileInfo(XmlReader in) throws ScanException, IOException
    {
        String name = null;
        String path = null;
        in.takeStart("tag-file");
        Descriptor.skipDesciptionGroup(in);
        name = in.takeLeaf("name");
        path = in.takeLeaf("path");
        if (in.atStart("example")) {
            in.skipBranch();
        }
        if (in.atStart("tag-extension")) {
            in.skipBranch();
        }
        in.takeEnd("tag-file");
        return new TagFileInfo(name, path, null);
    }

    /**
     * Requires name, function-class and function-signature in that order after the description
     * group; the optional example and function-extension elements are skipped.
     */
    private FunctionInfo readFunctionInfo(XmlReader in) throws ScanException, IOException
    {
        in.takeStart("function");
        Descriptor.skipDesciptionGroup(in);
        String name = in.takeLeaf("name");
        String functionClass = in.takeLeaf("function-class");
        String functionSignature = in.takeLeaf("function-signature");
        if (in.atStart("example")) {
            in.skipBranch();
        }
        if (in.atStart("function-extension")) {
            in.skipBranch();
        }
        in.takeEnd("function");
        return new FunctionInfo(name, functionClass, functionSignature);
    }

    /**
     * Cache key pairing server context root and resolved location; equals and hashCode dereference
     * both fields, so neither may be null.
     */
    private static class TLDKey
    {
        private String context;
        private String uri;

        TLDKey(String context, String uri)
        {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof TLDKey) {
                TLDKey other = (TLDKey) o;
                return context.equals(other.context) && uri.equals(other.uri);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return context.hashCode() ^ uri.hashCode();
        }
    }
}
