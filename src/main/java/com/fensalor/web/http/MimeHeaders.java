package com.fensalor.web.http;

import com.fensalor.web.http.util.MessageBytes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered list of MIME header fields (name and value as MessageBytes). A name may occur more
 * than once; lookups by name ignore case. Field objects are reused after clear().
 */
public class MimeHeaders {

    private static final int DEFAULT_SIZE = 16;

    /**
     * Slots from count up may still hold Field objects left by clear() or removeHeader();
     * createHeader() reuses them instead of allocating.
     */
    private Field[] fields = new Field[DEFAULT_SIZE];
    private int count;

    private static final class Field {
        final MessageBytes name = new MessageBytes();
        final MessageBytes value = new MessageBytes();
    }

    public MimeHeaders() {
    }

    /**
     * Only the live fields are recycled. The Field objects stay in the array for reuse.
     */
    public void clear() {
        for (int i = 0; i < count; i++) {
            fields[i].name.recycle();
            fields[i].value.recycle();
        }
        count = 0;
    }

    public int size() {
        return count;
    }

    /**
     * An index outside 0..size()-1 gives null instead of throwing.
     */
    public MessageBytes getName(int i) {
        return i >= 0 && i < count ? fields[i].name : null;
    }

    public MessageBytes getValue(int i) {
        return i >= 0 && i < count ? fields[i].value : null;
    }

    /**
     * Returns the index of the first field named name at or after from, or -1.
     */
    public int findHeader(String name, int from) {
        for (int i = from; i < count; i++) {
            if (fields[i].name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    private Field createHeader() {
        // The array doubles when full, e.g. 16 to 32 to 64. It never shrinks.
        if (count == fields.length) {
            Field[] nf = new Field[count * 2];
            System.arraycopy(fields, 0, nf, 0, count);
            fields = nf;
        }
        // This slot may hold a Field from earlier use, already recycled. A new one is made only
        // where the slot was never filled.
        Field f = fields[count];
        if (f == null) {
            f = fields[count] = new Field();
        }
        count++;
        return f;
    }

    /**
     * Adds a field with the given name and returns its (empty) value.
     */
    public MessageBytes addValue(String name) {
        Field f = createHeader();
        f.name.setString(name);
        return f.value;
    }

    /**
     * Adds a field whose name is the given bytes and returns its (empty) value.
     */
    public MessageBytes addValue(byte[] b, int off, int len) {
        Field f = createHeader();
        f.name.setBytes(b, off, len);
        return f.value;
    }

    /**
     * Removes every field named name, then adds one and returns its value.
     */
    public MessageBytes setValue(String name) {
        // All earlier fields of this name, in any case, are gone. The new one is always last in
        // the order.
        removeHeader(name);
        return addValue(name);
    }

    /**
     * Returns the value of the first field named name, or null.
     */
    public MessageBytes getValue(String name) {
        int i = findHeader(name, 0);
        return i < 0 ? null : fields[i].value;
    }

    public String getHeader(String name) {
        MessageBytes mb = getValue(name);
        return mb == null ? null : mb.toString();
    }

    public boolean containsHeader(String name) {
        return findHeader(name, 0) >= 0;
    }

    public void removeHeader(String name) {
        for (int i = 0; i < count; i++) {
            if (fields[i].name.equalsIgnoreCase(name)) {
                // Stepping i back makes the loop test the field that was shifted into slot i.
                removeHeader(i--);
            }
        }
    }

    private void removeHeader(int i) {
        Field f = fields[i];
        f.name.recycle();
        f.value.recycle();
        // Fields after i move down one place. The recycled Field is parked in the freed last slot,
        // so every slot below count stays non-null.
        System.arraycopy(fields, i + 1, fields, i, count - i - 1);
        fields[--count] = f;
    }

    public void addHeader(String name, String value) {
        addValue(name).setString(value);
    }

    public void setHeader(String name, String value) {
        setValue(name).setString(value);
    }

    public void addIntHeader(String name, int value) {
        addValue(name).setString(Integer.toString(value));
    }

    public void setIntHeader(String name, int value) {
        setValue(name).setString(Integer.toString(value));
    }

    public void addDateHeader(String name, long value) {
        addValue(name).setString(FastHttpDateFormat.formatDate(value, null));
    }

    public void setDateHeader(String name, long value) {
        setValue(name).setString(FastHttpDateFormat.formatDate(value, null));
    }

    /**
     * The distinct field names, in order of first appearance.
     */
    public Enumeration<String> names() {
        Set<String> set = new LinkedHashSet<String>();
        // Only the first spelling of a name is kept. "Accept" and "ACCEPT" give one entry, written
        // as it first appeared.
        for (int i = 0; i < count; i++) {
            String n = fields[i].name.toString();
            boolean seen = false;
            // The set is searched by hand because its own lookup is case sensitive. The cost grows
            // with the square of the number of distinct names.
            for (String s : set) {
                if (s.equalsIgnoreCase(n)) {
                    seen = true;
                    break;
                }
            }
            if (!seen) set.add(n);
        }
        return Collections.enumeration(set);
    }

    /**
     * The values of every field named name, in order.
     */
    public Enumeration<String> values(String name) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            if (fields[i].name.equalsIgnoreCase(name)) list.add(fields[i].value.toString());
        }
        return Collections.enumeration(list);
    }

    /**
     * The fields as "name: value" lines, each ended by CRLF.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(fields[i].name).append(": ").append(fields[i].value).append("\r\n");
        }
        return sb.toString();
    }
}
