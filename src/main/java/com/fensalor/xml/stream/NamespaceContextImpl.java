/*
 * Keeps namespace bindings in two tables kept in step, one keyed by prefix and one by URI, so
 * lookups work in either direction. Scopes open and close on both tables together. A lookup that
 * finds nothing locally falls back to the optional root context.
 */
package com.fensalor.xml.stream;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class NamespaceContextImpl implements NamespaceContext {
    private ScopeTable prefixTable;
    private ScopeTable uriTable;
    private NamespaceContext rootContext;
    
    public NamespaceContextImpl() {
        prefixTable = new ScopeTable();
        uriTable = new ScopeTable();
        // add xml namespace and xmlns namespace.
        addNamespace("xml", "http://www.w3.org/XML/1998/namespace");
        addNamespace("xmlns", "http://www.w3.org/2000/xmlns/"); 
    }
    
    public void setRootContext(NamespaceContext context) {
        rootContext = context;
    }
    
    public NamespaceContext getRootContext() {
        return rootContext;
    }
    
    public void openScope() {
        prefixTable.openScope();
        uriTable.openScope();
    }
    
    public void closeScope() {
        prefixTable.closeScope();
        uriTable.closeScope();
    }
    
    public void addNamespace(String prefix, String uri) {
        prefixTable.put(prefix, uri);
        uriTable.put(uri, prefix);
    }
    
    /**
     * Stores null under both keys rather than deleting them, so a later lookup reads null and
     * falls through to the root context.
     */
    public void removeNamespace(String prefix, String uri) {
        prefixTable.put(prefix, null);
        uriTable.put(uri, null);
    }
    
    public int getDepth() {
        return prefixTable.getDepth();
    }
    
    public String getNamespaceURI(String prefix) {
        String value = prefixTable.get(prefix);
        // Only null triggers the fallback, so a prefix bound locally to an empty-string URI stops
        // the search here.
        if (value == null && rootContext != null) {
            return rootContext.getNamespaceURI(prefix);
        }
        return value;
    }
    
    public String getDefaultNamespaceURI() {
        return getNamespaceURI("");
    }

    public String getPrefix(String uri) {
        String value = uriTable.get(uri);
        if (value == null && rootContext != null) {
            return rootContext.getPrefix(uri);
        }
        return value;
    }

    public Iterator getPrefixes(String uri) {
        return uriTable.getAll(uri).iterator();
    }
}
