/*
 * Holds the document type declaration read from a DTD: the root element name and its public and
 * system identifiers, fixed at construction, plus lists of notations and unparsed entities. Both
 * lists start empty, and the getters return the stored lists themselves, so entries added through
 * getNotations() and getEntities() are kept by the Doctype. Notation and Entity are plain value
 * holders; an Entity's notation name refers to a notation only by name, and nothing here checks
 * that link.
 */
package com.fensalor.xml.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * The document type declaration of a document: root name, public and system ids, and the
 * notations and unparsed entities it declares (filled in while the DTD is read).
 */
public class Doctype {
    private String name;
    private String publicId;
    private String systemId;
    private List<Notation> notations = new ArrayList<Notation>();
    private List<Entity> entities = new ArrayList<Entity>();

    public Doctype(String name, String publicId, String systemId) {
        this.name = name;
        this.publicId = publicId;
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public String getPublicID() {
        return publicId;
    }

    public String getSystemID() {
        return systemId;
    }

    public List<Notation> getNotations() {
        return notations;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /**
     * A notation declared in the DTD, identified by name with optional public and system ids.
     */
    public static class Notation {
        private String name;
        private String publicId;
        private String systemId;

        public Notation(String name, String publicId, String systemId) {
            this.name = name;
            this.publicId = publicId;
            this.systemId = systemId;
        }

        public String getName() {
            return name;
        }

        public String getPublicID() {
            return publicId;
        }

        public String getSystemID() {
            return systemId;
        }
    }

    /**
     * An unparsed entity; its notation name names the notation that describes its data.
     */
    public static class Entity {
        private String name;
        private String publicId;
        private String systemId;
        private String notationName;

        public Entity(String name, String publicId, String systemId, String notationName) {
            this.name = name;
            this.publicId = publicId;
            this.systemId = systemId;
            this.notationName = notationName;
        }

        public String getName() {
            return name;
        }

        public String getPublicID() {
            return publicId;
        }

        public String getSystemID() {
            return systemId;
        }

        public String getNotationName() {
            return notationName;
        }
    }
}
