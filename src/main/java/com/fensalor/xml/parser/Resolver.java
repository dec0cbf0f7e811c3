package com.fensalor.xml.parser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An entity resolver with a catalog of public ids, each mapped to a resource found through a
 * class loader (for example a DTD kept on the class path). Ids not in the catalog, and entries
 * whose resource is missing, resolve to null, so the parser falls back to the system id.
 */
public class Resolver implements EntityResolver {
    /**
     * A concurrent map, so entries may be registered while other threads resolve; it takes no null
     * keys or values.
     */
    private Map<String, Entry> catalog = new ConcurrentHashMap<String, Entry>();

    private static class Entry {
        final String resource;
        final ClassLoader loader;

        Entry(String resource, ClassLoader loader) {
            this.resource = resource;
            this.loader = loader;
        }
    }

    public Resolver() {
    }

    /**
     * Maps publicId to a class-path resource name, looked up through loader (the system class
     * loader when null). A later entry for the same id replaces the earlier one.
     */
    public void registerCatalogEntry(String publicId, String resource, ClassLoader loader) {
        // A null publicId or resource throws NullPointerException here, since the concurrent map
        // rejects nulls.
        catalog.put(publicId, new Entry(resource, loader));
    }

    public InputSource resolveEntity(String publicId, String systemId)
        throws IOException {
        // Needed before the lookup: the concurrent map throws on a null key.
        if (publicId == null)
            return null;
        Entry entry = catalog.get(publicId);
        if (entry == null)
            return null;
        URL url = (entry.loader != null)
            ? entry.loader.getResource(entry.resource)
            : ClassLoader.getSystemResource(entry.resource);
        if (url == null)
            return null;
        InputSource is = new InputSource(url.openStream());
        is.setPublicId(publicId);
        // The system id becomes the resource URL, so relative references inside the resource
        // resolve against where it was found.
        is.setSystemId(url.toString());
        return is;
    }
}
