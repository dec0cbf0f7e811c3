/*
 * Keeps each attribute's change flag in a synchronized map. Reads and writes go straight to the
 * map, while compare-and-set runs its read and write as one step under the map's lock.
 */
package com.fensalor.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A default implementation of {@link AttributeChangeAware}
 *
 */
public class AttributeChangeAwareImpl implements AttributeChangeAware {

    private Map <String, Boolean> attributes = Collections.synchronizedMap(new HashMap <String, Boolean> ());

    @Override
    public Boolean isAttributeChanged(String attribute) {
        return attributes.get(attribute);
    }

    @Override
    public void setAttributeChanged(String attribute, Boolean changed) {
        attributes.put(attribute, changed);
    }

    @Override
    public Boolean compareAndSetAttributeChanged(String attribute, Boolean expect, Boolean update) {
        // Locking the map itself, the same lock the synchronized wrapper uses for each get and
        // put, stops other threads from changing the flag between the read and the write.
        synchronized (attributes) {
            Boolean v = attributes.get(attribute);
            // An attribute that is missing, or stored as null, gives null and is not created.
            if (v == null) {
                return null;
            } else if (v.equals(expect)) {
                attributes.put(attribute, update);
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }
}
