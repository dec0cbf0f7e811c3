package com.fensalor.web.http;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters of a MIME type, as in "; charset=UTF-8; name=\"a b\"". Names ignore case;
 * values may be quoted strings with backslash escapes. Order of insertion is kept.
 */
public class ParameterList {

    /** Lower-case name to {original name, value}. */
    private final Map<String, String[]> list = new LinkedHashMap<String, String[]>();

    public ParameterList() {
    }

    public void clear() {
        list.clear();
    }

    public int size() {
        return list.size();
    }

    public String get(String name) {
        // Keys are trimmed and lower-cased with Locale.ENGLISH, as set() stores them, so the
        // lookup does not depend on the default locale. A null name throws.
        String[] p = list.get(name.trim().toLowerCase(Locale.ENGLISH));
        return p == null ? null : p[1];
    }

    /**
     * Sets a parameter; a null value removes it.
     */
    public void set(String name, String value) {
        String key = name.trim().toLowerCase(Locale.ENGLISH);
        if (value == null) {
            list.remove(key);
        } else {
            // The trimmed original spelling is kept for output. Setting an existing name in
            // another case replaces the value, but the entry keeps its first place in the order.
            list.put(key, new String[] {name.trim(), value});
        }
    }

    /**
     * Replaces the list with the parameters of s, a sequence of ";name=value" items. Empty items
     * are skipped; an item without '=' is kept with an empty value.
     */
    public void reset(String s) {
        list.clear();
        if (s == null) {
            return;
        }
        int len = s.length();
        int i = 0;
        while (i < len) {
            // skip separators and white space before a name
            char c = s.charAt(i);
            if (c == ';' || Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // A name runs up to '=' or ';'. An item with no '=' gets the empty value.
            int nameStart = i;
            while (i < len && s.charAt(i) != '=' && s.charAt(i) != ';') i++;
            String name = s.substring(nameStart, i).trim();
            String value = "";
            if (i < len && s.charAt(i) == '=') {
                i++;
                while (i < len && Character.isWhitespace(s.charAt(i))) i++;
                // Inside quotes a backslash takes the next char literally, so name="a \"b\"" gives
                // a "b". A backslash at the very end is kept as is. An unclosed quote takes the
                // rest of the string.
                if (i < len && s.charAt(i) == '"') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < len && s.charAt(i) != '"') {
                        c = s.charAt(i++);
                        if (c == '\\' && i < len) c = s.charAt(i++);
                        sb.append(c);
                    }
                    i++; // closing quote
                    // Text between the closing quote and the next ';' is dropped.
                    value = sb.toString();
                    while (i < len && s.charAt(i) != ';') i++;
                } else {
                    // An unquoted value is trimmed. "; charset = UTF-8 ;" gives charset=UTF-8.
                    int valueStart = i;
                    while (i < len && s.charAt(i) != ';') i++;
                    value = s.substring(valueStart, i).trim();
                }
            }
            // An item such as "=x" has an empty name and is dropped. A repeated name keeps its
            // last value.
            if (name.length() > 0) {
                set(name, value);
            }
        }
    }

    /**
     * Appends the parameters as ";name=value" items, quoting values that are not plain tokens.
     */
    public void toString(StringBuffer buf) {
        for (String[] p : list.values()) {
            buf.append(';').append(p[0]).append('=');
            String v = p[1];
            // An empty value is not a token, so it is written as "".
            if (isToken(v)) {
                buf.append(v);
            } else {
                buf.append('"');
                for (int i = 0; i < v.length(); i++) {
                    char c = v.charAt(i);
                    if (c == '"' || c == '\\') buf.append('\\');
                    buf.append(c);
                }
                buf.append('"');
            }
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        toString(buf);
        return buf.toString();
    }

    private static boolean isToken(String v) {
        if (v.length() == 0) {
            return false;
        }
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Control chars, space, non-ASCII and the HTTP separators force quoting.
            if (c <= ' ' || c >= 127 || "()<>@,;:\\\"/[]?={}".indexOf(c) >= 0) return false;
        }
        return true;
    }
}
