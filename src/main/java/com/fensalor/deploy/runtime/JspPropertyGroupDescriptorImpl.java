/*
 * Stores one jsp-property-group as the descriptor text gives it, without parsing the flags, so
 * "true", "TRUE" or any other text is kept verbatim. URL patterns, preludes and codas accumulate
 * in add order, and their getters return the lists themselves. clone gives separate copies of
 * those lists while sharing the strings.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.descriptor.JspPropertyGroupDescriptor;

/**
 * A jsp-property-group element as read from the descriptor; the values are kept as text.
 */
public class JspPropertyGroupDescriptorImpl implements JspPropertyGroupDescriptor, Cloneable {
    private List<String> urlPatterns = Utils.newList();
    private String elIgnored;
    private String pageEncoding;
    private String scriptingInvalid;
    /**
     * Raw text of the is-xml element, null when not set.
     */
    private String isXml;
    private List<String> includePreludes = Utils.newList();
    private List<String> includeCodas = Utils.newList();
    /**
     * Raw text of deferred-syntax-allowed-as-literal, null when not set.
     */
    private String deferredSyntaxAllowedAsLiteral;
    private String trimDirectiveWhitespaces;
    private String defaultContentType;
    private String buffer;
    private String errorOnUndeclaredNamespace;

    /**
     * Returns the backing list, so changes through it alter this group; use clone to get a copy
     * that can be edited separately.
     */
    public Collection<String> getUrlPatterns() {
        return urlPatterns;
    }

    /**
     * Appends one pattern per call; duplicates are kept.
     */
    public void addUrlPatterns(String urlPattern) {
        urlPatterns.add(urlPattern);
    }

    public String getElIgnored() {
        return elIgnored;
    }

    public void setElIgnored(String elIgnored) {
        this.elIgnored = elIgnored;
    }

    public String getPageEncoding() {
        return pageEncoding;
    }

    public void setPageEncoding(String pageEncoding) {
        this.pageEncoding = pageEncoding;
    }

    public String getScriptingInvalid() {
        return scriptingInvalid;
    }

    public void setScriptingInvalid(String scriptingInvalid) {
        this.scriptingInvalid = scriptingInvalid;
    }

    public String getIsXml() {
        return isXml;
    }

    public void setIsXml(String isXml) {
        this.isXml = isXml;
    }

    public Collection<String> getIncludePreludes() {
        return includePreludes;
    }

    public void addIncludePrelude(String path) {
        includePreludes.add(path);
    }

    public Collection<String> getIncludeCodas() {
        return includeCodas;
    }

    public void addIncludeCoda(String path) {
        includeCodas.add(path);
    }

    public String getDeferredSyntaxAllowedAsLiteral() {
        return deferredSyntaxAllowedAsLiteral;
    }

    public void setDeferredSyntaxAllowedAsLiteral(String value) {
        this.deferredSyntaxAllowedAsLiteral = value;
    }

    public String getTrimDirectiveWhitespaces() {
        return trimDirectiveWhitespaces;
    }

    public void setTrimDirectiveWhitespaces(String value) {
        this.trimDirectiveWhitespaces = value;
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

    public String getErrorOnUndeclaredNamespace() {
        return errorOnUndeclaredNamespace;
    }

    public void setErrorOnUndeclaredNamespace(String value) {
        this.errorOnUndeclaredNamespace = value;
    }

    /**
     * The lists are copied, so removing URL patterns from the clone leaves this group unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies every field by reference; that suffices for the String fields, which
        // cannot change, but the three lists would otherwise be shared.
        JspPropertyGroupDescriptorImpl copy = (JspPropertyGroupDescriptorImpl)super.clone();
        // Each list is replaced by a new ArrayList with the same elements in order, so removing
        // "*.jspx" from a clone holding "*.jsp" and "*.jspx" leaves the original with both.
        copy.urlPatterns = new ArrayList<String>(urlPatterns);
        copy.includePreludes = new ArrayList<String>(includePreludes);
        copy.includeCodas = new ArrayList<String>(includeCodas);
        return copy;
    }
}
