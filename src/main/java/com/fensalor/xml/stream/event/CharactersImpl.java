/*
 * A mutable text event whose type, fixed at construction, decides whether it counts as CDATA or as
 * ignorable whitespace.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.Characters;

/**
 * Text event for the types CHARACTERS, CDATA and SPACE.
 */
public class CharactersImpl extends XMLEventImpl implements Characters {
    private String data;

    public CharactersImpl(int eventType) {
        super(eventType);
    }

    public Characters asCharacters() {
        return this;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isWhiteSpace() {
        // A SPACE event is whitespace without looking at its data. For other types only space,
        // tab, newline and carriage return qualify, and empty data also counts.
        if (getEventType() == SPACE)
            return true;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                return false;
        }
        return true;
    }

    public boolean isCData() {
        return getEventType() == CDATA;
    }

    public boolean isIgnorableWhiteSpace() {
        return getEventType() == SPACE;
    }
}
