/*
 * Describes a tag file listed in a TLD without compiling it up front: getTagInfo asks the web
 * module's TagFileManager to load the file relative to the TLD's base URL, then rebuilds the
 * result so it refers to the owning TagLibraryInfo.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

public class DeferredTagFileInfo extends TagFileInfo {

    private WebModule webapp;

    private URL baseURL;

    private TagLibraryInfo taglib;

    DeferredTagFileInfo(WebModule webapp, URL baseURL, TagLibraryInfo taglib, String tagname, String path) {
        // The superclass gets a null TagInfo; getTagInfo builds the real one on request.
        super(tagname, path, null);
        this.webapp = webapp;
        this.baseURL = baseURL;
        this.taglib = taglib;
    }

    public String getResolvedURI() {
        String path = getPath();
        try {
            if (baseURL != null) {
                // Stripping the slash keeps the path relative to the base, so "/tags/a.tag"
                // against ".../META-INF/x.tld" gives ".../META-INF/tags/a.tag"; with no base URL,
                // or a malformed result, the raw path is returned.
                if (path.startsWith("/"))
                    path = path.substring(1, path.length());
                path = new URL(baseURL, path).toString();
            }
        } catch (MalformedURLException ex) {
        }
        return path;
    }

    @Override
    public TagInfo getTagInfo() {
        try {
            // Without an outer page context the manager compiles with its own settings; checked
            // failures are wrapped because the overridden method declares none.
            return getTagInfo(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public TagInfo getTagInfo(JspCompilationContext cc) throws ParseException, IOException {
        TagFileManager tfm = webapp.getTagFileManager();
        TagInfo tag = tfm.loadTagFile(baseURL, getPath(), cc, taglib, false);
        // Create new TagInfo to properly set the TagLibraryInfo.
        return new TagInfo(tag.getTagName(), tag.getTagClassName(), tag.getBodyContent(), tag.getInfoString(), taglib,
                null, tag.getAttributes(), tag.getDisplayName(), tag.getSmallIcon(), tag.getLargeIcon(),
                tag.getTagVariableInfos(), tag.hasDynamicAttributes());
    }
}
