/*
 * Pairs a tag library URI with its array of listener entries, returned as given through the two
 * getters.
 */
package com.fensalor.web.jsp.taglib;

public class SimplifiedTagLibraryInfo {
    private String uri;

    private String[] listeners;
            
    public SimplifiedTagLibraryInfo(String uri, String[] listeners) {
        this.uri = uri;
        this.listeners = listeners;
    }

    public String getURI() {
        return uri;
    }

    public String[] getListeners() {
        return listeners;
    }
}
