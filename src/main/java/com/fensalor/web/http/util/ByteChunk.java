/*
 * Holds bytes as a start..end range of an array that is either set from outside or allocated and
 * grown here, up to an optional limit. Appending and readAll write after end through makeSpace.
 * Growth copies only start..end to the front of a new array, while an array given to setBytes is
 * written in place as long as there is room. Comparison, searching and hashing look only at
 * start..end, positions are returned relative to start, and text conversion uses the set charset
 * or else ISO-8859-1.
 */
package com.fensalor.web.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A view over a byte array (start..end) that can also own and grow its array. limit caps the
 * size when growing; -1 means no cap. Equality is by content, so chunks can be map keys.
 */
public final class ByteChunk {

    /**
     * Used when no charset is set; it maps each byte to one char.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

    private byte[] buff;
    private int start;
    private int end;
    /**
     * With a value of 0 or more, this is the most bytes start..end may hold after growing.
     */
    private int limit = -1;
    /**
     * Decides whether toString returns null; recycle clears it but keeps the array for reuse.
     */
    private boolean isSet;
    private Charset charset;

    public ByteChunk() {
    }

    public ByteChunk(int initial) {
        allocate(initial, -1);
    }

    public void allocate(int initial, int limit) {
        // An array that is already large enough is kept, so a recycled chunk reuses its memory;
        // the content is emptied either way.
        if (buff == null || buff.length < initial) {
            buff = new byte[initial];
        }
        this.limit = limit;
        start = 0;
        end = 0;
        isSet = true;
    }

    public void recycle() {
        start = 0;
        end = 0;
        isSet = false;
        charset = null;
    }

    public void setBytes(byte[] b, int off, int len) {
        // Refers to the caller's array without copying and leaves limit unchanged.
        buff = b;
        start = off;
        end = off + len;
        isSet = true;
    }

    public byte[] getBytes() {
        return buff;
    }

    public byte[] getBuffer() {
        return buff;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getLength() {
        return end - start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Charset getCharset() {
        return charset == null ? DEFAULT_CHARSET : charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    // -------------------------------------------------------------- appending

    public void append(byte b) throws IOException {
        // makeSpace runs first, so an append past the limit throws before anything is written.
        makeSpace(1);
        isSet = true;
        buff[end++] = b;
    }

    public void append(byte[] src, int off, int len) throws IOException {
        makeSpace(len);
        isSet = true;
        System.arraycopy(src, off, buff, end, len);
        end += len;
    }

    /**
     * Reads the stream to its end, appending everything read.
     */
    public int readAll(InputStream in) throws IOException {
        int total = 0;
        if (buff == null) {
            allocate(256, limit);
        }
        for (;;) {
            // When the array is full, this grows by the array's length, or with a limit by at most
            // what the limit still allows, and by at least 1 so that makeSpace throws once the
            // limit is reached. Example: a 256-byte array with limit 300 grows by 44 to 300; the
            // next time it is full, growing by 1 throws.
            if (end == buff.length) {
                int grow = buff.length;
                if (limit >= 0) grow = Math.max(1, Math.min(grow, limit - (end - start)));
                makeSpace(grow);
            }
            // Reads into the free tail; the total appended is returned when the stream ends.
            int n = in.read(buff, end, buff.length - end);
            if (n < 0) {
                return total;
            }
            end += n;
            total += n;
        }
    }

    /**
     * Grows the array so count more bytes fit after end. Bytes before start are dropped when the
     * array is replaced. Growing beyond the limit fails.
     */
    private void makeSpace(int count) throws IOException {
        // Counts the live bytes plus count, not end plus count, because a new array drops the
        // bytes before start.
        int needed = end - start + count;
        if (limit >= 0 && needed > limit) {
            throw new IOException("Buffer overflow, limit " + limit);
        }
        if (buff == null) {
            int size = Math.max(needed, 256);
            if (limit >= 0 && size > limit) size = limit;
            buff = new byte[size];
            start = end = 0;
            isSet = true;
            return;
        }
        // If the bytes fit in place, nothing moves, even when start is above 0.
        if (end + count <= buff.length) {
            return;
        }
        // Doubles unless more is needed, capped at the limit, which the check above shows is
        // enough. Example: 100 live bytes at start 20 in a 128-byte array, with count 50, give a
        // new size of 256, and the content moves to 0..100.
        int size = Math.max(needed, buff.length * 2);
        if (limit >= 0 && size > limit) size = limit;
        byte[] nb = new byte[size];
        System.arraycopy(buff, start, nb, 0, end - start);
        buff = nb;
        end -= start;
        start = 0;
    }

    // -------------------------------------------------------------- conversion

    public String toString() {
        // Null when nothing was set or allocated, while toStringInternal returns "" with no array.
        if (!isSet || buff == null) {
            return null;
        }
        return toStringInternal();
    }

    public String toStringInternal() {
        if (buff == null) {
            return "";
        }
        return new String(buff, start, end - start, getCharset());
    }

    public long getLong() {
        // Accepts only decimal digits; a sign, space, empty range or overflow throws
        // NumberFormatException.
        return Ascii.parseLong(buff, start, end - start);
    }

    // -------------------------------------------------------------- comparison

    public boolean equals(Object o) {
        if (o instanceof ByteChunk) {
            ByteChunk bc = (ByteChunk) o;
            return equals(bc.getBytes(), bc.getStart(), bc.getLength());
        }
        return false;
    }

    public boolean equals(byte[] b, int off, int len) {
        if (len != end - start) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (buff[start + i] != b[off + i]) return false;
        }
        return true;
    }

    public boolean equals(String s) {
        int len = end - start;
        if (s == null || s.length() != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            // Each byte is compared as a char from 0 to 255.
            if ((char) (buff[start + i] & 0xff) != s.charAt(i)) return false;
        }
        return true;
    }

    public boolean equalsIgnoreCase(String s) {
        int len = end - start;
        if (s == null || s.length() != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            // Only ASCII A to Z are folded.
            if (Ascii.toLower(buff[start + i] & 0xff) != Ascii.toLower(s.charAt(i))) return false;
        }
        return true;
    }

    public boolean startsWithIgnoreCase(String s, int pos) {
        int len = s.length();
        // pos is relative to start.
        if (start + pos + len > end) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (Ascii.toLower(buff[start + pos + i] & 0xff) != Ascii.toLower(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Returns the position of c relative to start, or -1.
     */
    public int indexOf(char c, int from) {
        for (int i = start + from; i < end; i++) {
            if ((buff[i] & 0xff) == c) return i - start;
        }
        return -1;
    }

    /**
     * Returns the position of s relative to start, or -1.
     */
    public int indexOf(String s, int from, boolean ignoreCase) {
        int len = s.length();
        // from is relative to start; the search stops once fewer than len bytes remain.
        for (int i = from; i + len <= end - start; i++) {
            int j = 0;
            for (; j < len; j++) {
                int b = buff[start + i + j] & 0xff;
                char c = s.charAt(j);
                if (ignoreCase ? Ascii.toLower(b) != Ascii.toLower(c) : b != c) break;
            }
            if (j == len) return i;
        }
        return -1;
    }

    public int hashCode() {
        int h = 0;
        for (int i = start; i < end; i++) {
            // Signed byte values are hashed over start..end only, so chunks that are equal by
            // content have equal hashes.
            h = 31 * h + buff[i];
        }
        return h;
    }

    /**
     * ASCII helpers shared by the chunk classes.
     */
    static final class Ascii {
        static int toLower(int c) {
            return (c >= 'A' && c <= 'Z') ? c + 32 : c;
        }

        static long parseLong(byte[] b, int off, int len) {
            if (b == null || len <= 0) throw new NumberFormatException();
            long v = 0;
            for (int i = off; i < off + len; i++) {
                int d = b[i] - '0';
                // Checks before multiplying: if v is above (Long.MAX_VALUE - d) / 10, then v * 10
                // + d would overflow.
                if (d < 0 || d > 9 || v > (Long.MAX_VALUE - d) / 10) throw new NumberFormatException();
                v = v * 10 + d;
            }
            return v;
        }
    }
}
