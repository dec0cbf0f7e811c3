/*
 * Reads the description group at the current reader position into one object and keeps the first
 * value seen for each field. readDescriptionGroup loops over the group elements and stops at the
 * first element outside the group, without consuming it, so the caller continues from there. The
 * skip method and readDescription reuse the same reading and drop the result.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * The description group of a descriptor element: description, display-name and icon. The
 * elements are accepted in any order and repeated ones (one per language) keep the first value.
 */
public class Descriptor {
    private String description;
    private String displayName;
    private String smallIcon;
    private String largeIcon;

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public static Descriptor readDescriptionGroup(XmlReader in)
        throws IOException, ScanException {
        Descriptor desc = new Descriptor();
        while (true) {
            // Each branch consumes the element it matched before looping again. The final else
            // returns without consuming anything, which leaves the next element for the caller.
            if (in.atStart("description")) {
                String s = in.takeLeaf("description");
                if (desc.description == null) desc.description = s;
            } else if (in.atStart("display-name")) {
                String s = in.takeLeaf("display-name");
                if (desc.displayName == null) desc.displayName = s;
            } else if (in.atStart("icon")) {
                in.takeStart("icon");
                desc.readIcons(in);
                in.takeEnd("icon");
            } else if (in.atStart("small-icon") || in.atStart("large-icon")) {
                desc.readIcons(in);
            } else {
                return desc;
            }
        }
    }

    private void readIcons(XmlReader in) throws IOException, ScanException {
        // small-icon is peeked before large-icon, so inside one icon the small one must come
        // first. A value that is already set keeps priority: two icon elements yield the small
        // icon of the first.
        String s = in.peekLeaf("small-icon");
        if (s != null && smallIcon == null) smallIcon = s;
        s = in.peekLeaf("large-icon");
        if (s != null && largeIcon == null) largeIcon = s;
    }

    public static void skipDesciptionGroup(XmlReader in)
        throws IOException, ScanException {
        readDescriptionGroup(in);
    }

    /**
     * Reads the description elements at the reader position and returns the first one, or null
     * when there is none.
     */
    public static String readDescription(XmlReader in)
        throws IOException, ScanException {
        String desc = null;
        // Consumes every consecutive description element but keeps only the first text.
        while (in.atStart("description")) {
            String s = in.takeLeaf("description");
            if (desc == null) desc = s;
        }
        return desc;
    }

    public static void skipDescription(XmlReader in)
        throws IOException, ScanException {
        readDescription(in);
    }
}
