/*
 * Immutable TaglibDescriptor whose URI and location are fixed at construction and returned
 * unchanged by its two getters.
 */
package com.fensalor.deploy.runtime;

import javax.servlet.descriptor.TaglibDescriptor;

/**
 * A taglib entry of the jsp-config: URI and location.
 */
public class TaglibDescriptorImpl implements TaglibDescriptor {
    private final String uri;
    private final String location;

    public TaglibDescriptorImpl(String uri, String location) {
        this.uri = uri;
        this.location = location;
    }

    public String getTaglibURI() {
        return uri;
    }

    public String getTaglibLocation() {
        return location;
    }
}
