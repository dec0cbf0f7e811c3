/*
 * Builds a TagLibraryInfo bound to a page prefix from a parsed TagLibrary. Descriptor fields are
 * copied, and each TagInfo is rebuilt to point at this instance. Tag files become
 * DeferredTagFileInfo entries that compile only when asked. Function entries are copied into a new
 * array that holds the same objects.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.WebModule;

import java.util.Collection;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;

public class TagLibraryInfoImpl extends TagLibraryInfo {

    private String resolvedURI;

    private TagLibraryValidator validator;

    private Collection<TagLibraryInfoImpl> tlibInfos;

    TagLibraryInfoImpl(String prefix, String uri, WebModule webapp, TagLibrary base) {
        super(prefix, uri);

        this.tlibversion = base.tlibversion;
        this.jspversion = base.jspversion;
        this.shortname = base.shortname;
        this.urn = base.urn;
        this.info = base.info;

        this.resolvedURI = base.uri;
        this.validator = base.validator;

        // A TLD with no JSP version takes one from the web module: a module reporting version 2.5
        // gives "2.1", 2.4 gives "2.0", and anything else gives "1.2".
        if (this.jspversion == null) {
            if (webapp.isVersion(2, 5)) {
                this.jspversion = "2.1";
            } else if (webapp.isVersion(2, 4)) {
                this.jspversion = "2.0";
            } else {
                this.jspversion = "1.2";
            }
        }

        // tag infos
        this.tags = new TagInfo[base.tags.length];
        for (int i = 0; i < base.tags.length; i++) {
            TagInfo tag = base.tags[i];
            // Each tag is rebuilt rather than shared because a TagInfo holds its TagLibraryInfo,
            // and it must be this prefix-specific instance.
            this.tags[i] = new TagInfo(tag.getTagName(), tag.getTagClassName(), tag.getBodyContent(),
                            tag.getInfoString(), this, tag.getTagExtraInfo(), tag.getAttributes(),
                            tag.getDisplayName(), tag.getSmallIcon(), tag.getLargeIcon(),
                            tag.getTagVariableInfos(), tag.hasDynamicAttributes());
        }

        // tagfile infos
        this.tagFiles = new TagFileInfo[base.tagfiles.length];
        for (int i = 0; i < base.tagfiles.length; i++) {
            // The TLD's own URL becomes the base against which each tag file path is resolved when
            // it is loaded.
            this.tagFiles[i] = new DeferredTagFileInfo(webapp, base.tlibURL, this, 
                                    base.tagfiles[i].getName(), base.tagfiles[i].getPath());
        }

        // function infos
        this.functions = new FunctionInfo[base.functions.length];
        System.arraycopy(base.functions, 0, this.functions, 0, base.functions.length);
    }

    public String getResolvedURI() {
        return this.resolvedURI;
    }

    public TagLibraryValidator getValidator() {
        return this.validator;
    }

    /**
     * Set separately from construction; getTagLibraryInfos copies it into a new array on each
     * call.
     */
    public void setTagLibraryInfos(Collection<TagLibraryInfoImpl> tlibInfos) {
        this.tlibInfos = tlibInfos;
    }

    public TagLibraryInfo[] getTagLibraryInfos() {
        return this.tlibInfos.toArray(new TagLibraryInfo[this.tlibInfos.size()]);
    }    
}
