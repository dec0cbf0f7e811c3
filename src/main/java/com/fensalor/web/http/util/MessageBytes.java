/*
 * Holds one value in one of three forms chosen by type: a String, a byte range in byteC, or a char
 * range in charC, with T_NULL for no value. Each setter switches type and each query dispatches on
 * it, so the chunk that type does not name may hold stale data. toBytes and toChars convert a
 * String or byte value in place, after which the matching chunk can be used directly. recycle
 * empties every form for reuse.
 */
package com.fensalor.web.http.util;

import java.nio.charset.Charset;

/**
 * A request or response value held as bytes, chars or a String, whichever was set last. Bytes
 * are turned into text with the charset (ISO-8859-1 unless set) only when text is asked for.
 */
public final class MessageBytes {

    /**
     * These are the values getType returns. Only type picks which of strValue, byteC and charC is
     * read.
     */
    public static final int T_NULL = 0;
    public static final int T_STR = 1;
    public static final int T_BYTES = 2;
    public static final int T_CHARS = 3;

    private int type = T_NULL;
    private final ByteChunk byteC = new ByteChunk();
    private final CharChunk charC = new CharChunk();
    /**
     * Non-null only while type is T_STR. The byte and char setters clear it.
     */
    private String strValue;

    public MessageBytes() {
    }

    public static MessageBytes newInstance() {
        return new MessageBytes();
    }

    public void recycle() {
        type = T_NULL;
        byteC.recycle();
        charC.recycle();
        strValue = null;
    }

    public boolean isNull() {
        return type == T_NULL;
    }

    public int getType() {
        return type;
    }

    public void setBytes(byte[] b, int off, int len) {
        byteC.setBytes(b, off, len);
        type = T_BYTES;
        strValue = null;
    }

    public void setChars(char[] c, int off, int len) {
        charC.setChars(c, off, len);
        type = T_CHARS;
        strValue = null;
    }

    /**
     * A null string makes the value T_NULL, so isNull and equals(null) agree with it.
     */
    public void setString(String s) {
        strValue = s;
        type = s == null ? T_NULL : T_STR;
    }

    public void setCharset(Charset charset) {
        byteC.setCharset(charset);
    }

    public Charset getCharset() {
        return byteC.getCharset();
    }

    public ByteChunk getByteChunk() {
        return byteC;
    }

    public CharChunk getCharChunk() {
        return charC;
    }

    /**
     * Returns the value as text. Chars are read afresh on every call, since callers move the
     * chunk's bounds.
     */
    public String toString() {
        // A T_BYTES value is decoded through byteC on each call. strValue is not filled in here.
        switch (type) {
            case T_STR:
                return strValue;
            case T_BYTES:
                return byteC.toStringInternal();
            case T_CHARS:
                return charC.toString();
            default:
                return null;
        }
    }

    public String getString() {
        return toString();
    }

    public int getLength() {
        switch (type) {
            case T_STR:
                // Counts chars for the String and char forms, but whatever byteC reports for
                // bytes, so the unit follows the current form.
                return strValue.length();
            case T_BYTES:
                return byteC.getLength();
            case T_CHARS:
                return charC.getLength();
            default:
                return 0;
        }
    }

    /**
     * Turns a String value into bytes (ISO-8859-1), so the byte chunk can be used.
     */
    public void toBytes() {
        if (type == T_STR) {
            // Encodes with the byte chunk's current charset. A later setCharset does not re-encode
            // bytes already made.
            byte[] b = strValue.getBytes(getCharset());
            byteC.setBytes(b, 0, b.length);
            type = T_BYTES;
            strValue = null;
        }
    }

    /**
     * Turns the value into chars, so the char chunk can be used.
     */
    public void toChars() {
        // From bytes this goes through toString, so the charset decides the chars. A T_CHARS or
        // T_NULL value is left as it is.
        if (type == T_STR || type == T_BYTES) {
            String s = toString();
            charC.setChars(s.toCharArray(), 0, s.length());
            type = T_CHARS;
            strValue = null;
        }
    }

    public long getLong() {
        if (type == T_BYTES) {
            return byteC.getLong();
        }
        String s = toString();
        // No value is reported as a NumberFormatException rather than a null pointer. Spaces
        // around the text are ignored.
        if (s == null) throw new NumberFormatException();
        return Long.parseLong(s.trim());
    }

    public int getInt() {
        long v = getLong();
        // A value above Integer.MAX_VALUE, such as 2147483648, throws before the narrowing cast.
        if (v > Integer.MAX_VALUE) throw new NumberFormatException();
        return (int) v;
    }

    public boolean equals(String s) {
        switch (type) {
            case T_BYTES:
                return byteC.equals(s);
            case T_CHARS:
                return charC.equals(s);
            case T_STR:
                return strValue.equals(s);
            default:
                // With no value, only a null string counts as equal.
                return s == null;
        }
    }

    public boolean equalsIgnoreCase(String s) {
        switch (type) {
            case T_BYTES:
                return byteC.equalsIgnoreCase(s);
            case T_CHARS:
                return charC.equalsIgnoreCase(s);
            case T_STR:
                return strValue.equalsIgnoreCase(s);
            default:
                return s == null;
        }
    }

    public boolean startsWithIgnoreCase(String s, int pos) {
        switch (type) {
            case T_BYTES:
                return byteC.startsWithIgnoreCase(s, pos);
            case T_CHARS:
                return charC.startsWithIgnoreCase(s, pos);
            case T_STR:
                // regionMatches returns false, not an exception, when pos is negative or the
                // region runs past the string.
                return strValue.regionMatches(true, pos, s, 0, s.length());
            default:
                return false;
        }
    }

    public int indexOf(char c) {
        switch (type) {
            case T_BYTES:
                return byteC.indexOf(c, 0);
            case T_CHARS:
                return charC.indexOf(c);
            case T_STR:
                // For the String and char forms the index is relative to the value's own start.
                return strValue.indexOf(c);
            default:
                return -1;
        }
    }

    public int indexOfIgnoreCase(String s) {
        if (type == T_BYTES) {
            return byteC.indexOf(s, 0, true);
        }
        String v = toString();
        if (v == null) {
            return -1;
        }
        // Lower-cases both texts whole, so the index is a position in the lower-cased copy.
        return v.toLowerCase().indexOf(s.toLowerCase());
    }

    public boolean equals(Object o) {
        if (o instanceof MessageBytes) {
            MessageBytes mb = (MessageBytes) o;
            // Compares this value against the other's text through equals(String), so the two need
            // not share a form. A null value equals only another null value.
            return type == T_NULL ? mb.type == T_NULL : equals(mb.toString());
        }
        return false;
    }

    public int hashCode() {
        // Hashes the text so the hash agrees with equals across forms. No value hashes to 0.
        String s = toString();
        return s == null ? 0 : s.hashCode();
    }
}
