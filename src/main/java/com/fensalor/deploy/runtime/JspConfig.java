package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.List;
import java.util.Map;

/**
 * Runtime JSP configuration of a web module: taglib locations by URI and the property groups.
 */
public class JspConfig {
    /**
     * Keyed by taglib URI; setting a URI again replaces its earlier location.
     */
    private Map<String, String> taglibs = Utils.newMap();
    private List<JspPropertyGroup> groups = Utils.newList();

    /**
     * Drops all taglib locations and property groups.
     */
    public void init() {
        taglibs.clear();
        groups.clear();
    }

    /**
     * Null when no location was set for the URI.
     */
    public String getTagLibLocation(String uri) {
        return taglibs.get(uri);
    }

    public void setTagLibLocation(String uri, String location) {
        taglibs.put(uri, location);
    }

    public void addJspPropertyGroup(JspPropertyGroup group) {
        groups.add(group);
    }

    public JspPropertyGroup[] getJspPropertyGroups() {
        // A fresh array in the order of addition; changing it leaves the config as it is.
        return groups.toArray(new JspPropertyGroup[groups.size()]);
    }

    /**
     * "true" and "false" (any case, surrounding blanks ignored) give the Boolean; null or any
     * other text gives null.
     */
    public static Boolean takeBoolean(String value) {
        if (value == null)
            return null;
        value = value.trim();
        if (value.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (value.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        return null;
    }
}
