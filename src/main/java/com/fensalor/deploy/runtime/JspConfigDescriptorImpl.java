/*
 * Holds the taglib and jsp-property-group entries of a web descriptor in the order they are added.
 * Both getters return the lists themselves, so callers share them and can change them.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Collection;
import java.util.List;

import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

/**
 * The jsp-config element of a web descriptor, also handed to applications through
 * ServletContext.getJspConfigDescriptor.
 */
public class JspConfigDescriptorImpl implements JspConfigDescriptor {
    private List<TaglibDescriptor> taglibs = Utils.newList();
    private List<JspPropertyGroupDescriptor> groups = Utils.newList();

    public Collection<TaglibDescriptor> getTaglibs() {
        return taglibs;
    }

    public Collection<JspPropertyGroupDescriptor> getJspPropertyGroups() {
        return groups;
    }

    public void addTagLib(TaglibDescriptor taglib) {
        taglibs.add(taglib);
    }

    /**
     * Taglibs are the same when their URIs are.
     */
    public boolean containsTaglib(TaglibDescriptor taglib) {
        // Linear scan that compares only taglib URIs, with two null URIs counting as equal; for
        // example held URIs "/a" and null match a query whose URI is null but not one whose URI is
        // "/b".
        for (TaglibDescriptor t : taglibs) {
            if (t.getTaglibURI() == null ? taglib.getTaglibURI() == null
                                         : t.getTaglibURI().equals(taglib.getTaglibURI()))
                return true;
        }
        return false;
    }

    public void addJspPropertyGroup(JspPropertyGroupDescriptor group) {
        groups.add(group);
    }
}
