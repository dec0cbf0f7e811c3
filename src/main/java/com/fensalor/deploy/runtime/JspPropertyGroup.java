/*
 * Keeps the JSP settings of one URL pattern. Each flag is stored as a Boolean so that "not given"
 * (null) stays distinct from an explicit false, while the is-getters fold null into false; text
 * settings stay null when absent. Prelude and coda paths are collected in call order and handed
 * out as new arrays.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.List;

/**
 * Runtime JSP properties for one URL pattern. A null flag means the property was not given;
 * the boolean getters then answer false.
 */
public class JspPropertyGroup {
    private final String urlPattern;
    /**
     * Null until set; since the getter only returns the folded boolean, unset and false look the
     * same from outside.
     */
    private Boolean elIgnored;
    private String pageEncoding;
    private Boolean scriptingInvalid;
    /**
     * Holds whatever text getJspSyntax returns; the setter accepts any string without checking it.
     */
    private String jspSyntax;
    /**
     * Kept in add order; a path added twice appears twice.
     */
    private List<String> includePreludes = Utils.newList();
    private List<String> includeCodas = Utils.newList();
    private Boolean deferredSyntaxAllowed;
    private Boolean trimDirectiveWhitespaces;
    private String defaultContentType;
    private String buffer;
    private Boolean errorOnUndeclaredNamespace;

    public JspPropertyGroup(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public boolean isELIgnored() {
        return elIgnored != null && elIgnored.booleanValue();
    }

    public void setELIgnored(Boolean elIgnored) {
        this.elIgnored = elIgnored;
    }

    public String getPageEncoding() {
        return pageEncoding;
    }

    public void setPageEncoding(String pageEncoding) {
        this.pageEncoding = pageEncoding;
    }

    public boolean isScriptingInvalid() {
        return scriptingInvalid != null && scriptingInvalid.booleanValue();
    }

    public void setScriptingInvalid(Boolean scriptingInvalid) {
        this.scriptingInvalid = scriptingInvalid;
    }

    /**
     * "xml" or "jsp"; null when is-xml was not given.
     */
    public String getJspSyntax() {
        return jspSyntax;
    }

    public void setJspSyntax(String jspSyntax) {
        this.jspSyntax = jspSyntax;
    }

    public void addIncludePrelude(String path) {
        includePreludes.add(path);
    }

    public void addIncludeCoda(String path) {
        includeCodas.add(path);
    }

    /**
     * Null when no prelude is configured.
     */
    public String[] getIncludePreludeList() {
        // An empty list gives null rather than a zero-length array, so callers must check for
        // null; with preludes "/a.jspf" then "/b.jspf" the result is a new two-element array in
        // that order.
        return includePreludes.isEmpty() ? null : includePreludes.toArray(new String[includePreludes.size()]);
    }

    /**
     * Same rule as the prelude list: null when empty, otherwise a new array in add order.
     */
    public String[] getIncludeCodaList() {
        return includeCodas.isEmpty() ? null : includeCodas.toArray(new String[includeCodas.size()]);
    }

    public boolean isDeferredSyntaxAllowed() {
        return deferredSyntaxAllowed != null && deferredSyntaxAllowed.booleanValue();
    }

    public void setDeferredSyntaxAllowed(Boolean allowed) {
        this.deferredSyntaxAllowed = allowed;
    }

    public boolean isTrimDirectiveWhitespaces() {
        return trimDirectiveWhitespaces != null && trimDirectiveWhitespaces.booleanValue();
    }

    public void setTrimDirectiveWhitespaces(Boolean trim) {
        this.trimDirectiveWhitespaces = trim;
    }

    public String getDefaultContentType() {
        return defaultContentType;
    }

    public void setDefaultContentType(String defaultContentType) {
        this.defaultContentType = defaultContentType;
    }

    public String getBuffer() {
        return buffer;
    }

    public void setBuffer(String buffer) {
        this.buffer = buffer;
    }

    public boolean isErrorOnUndeclaredNamespace() {
        return errorOnUndeclaredNamespace != null && errorOnUndeclaredNamespace.booleanValue();
    }

    public void setErrorOnUndeclaredNamespace(Boolean error) {
        this.errorOnUndeclaredNamespace = error;
    }
}
