package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapping of persistent fields to columns. A field of a dependent value class maps its own
 * fields through a child map instead of a column. In the configuration each entry is a
 * field-map element with a "field" attribute and either a "column" attribute or child entries.
 */
public class FieldMap {
    public static class Entry {
        private final String field;
        private String column;
        private FieldMap childMap;

        Entry(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }

        public String getColumn() {
            return column;
        }

        public FieldMap getChildMap() {
            return childMap;
        }
    }

    /**
     * Keeps configuration order for writing; a repeated field replaces the earlier entry but keeps
     * its position.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    public Entry get(String field) {
        return entries.get(field);
    }

    public String getColumn(String field) {
        Entry e = entries.get(field);
        return (e == null) ? null : e.column;
    }

    public Iterator<Entry> entries() {
        return entries.values().iterator();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Replaces any existing entry for the field, child map included.
     */
    public void put(String field, String column) {
        Entry e = new Entry(field);
        e.column = column;
        entries.put(field, e);
    }

    /**
     * Reads the field-map elements at the reader position.
     */
    public void readConfig(XmlReader in) throws IOException, ScanException {
        while (in.atStart("field-map")) {
            in.takeStart("field-map");
            // The field attribute is required; column may be absent.
            Entry e = new Entry(in.takeAttribute("field"));
            e.column = in.peekAttribute("column");
            // Nested field-map elements form the child map, read recursively; an entry may hold
            // both a column and children.
            if (in.atStart("field-map")) {
                e.childMap = new FieldMap();
                e.childMap.readConfig(in);
            }
            in.takeEnd("field-map");
            entries.put(e.field, e);
        }
    }

    public void writeConfig(XmlWriter out) throws IOException {
        for (Entry e : entries.values()) {
            out.writeStartTag("field-map");
            out.writeAttribute("field", e.field);
            if (e.column != null)
                out.writeAttribute("column", e.column);
            if (e.childMap != null)
                e.childMap.writeConfig(out);
            out.writeEndTag("field-map");
        }
    }
}
