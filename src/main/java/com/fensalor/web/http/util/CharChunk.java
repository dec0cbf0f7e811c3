/*
 * Holds a run of chars, from start up to but not including end, inside an array that is either
 * borrowed through setChars or wrap, or owned after allocate or the first append. The append
 * methods grow the array through makeSpace. When makeSpace copies, it moves the live chars to
 * index 0, so absolute indexes taken earlier from getStart, lastSlash or nthSlash go stale.
 * Equality and hashing look only at the live range, and getEqualerInstance hands out a reusable
 * map key over that same range.
 */
package com.fensalor.web.http.util;

import java.io.IOException;

/**
 * A view over a char array (start..end) that can also own and grow its array. limit caps the
 * size when growing; -1 means no cap.
 */
public final class CharChunk {

    private char[] buff;
    private int start;
    private int end;
    /**
     * A negative value means no cap. makeSpace checks the live length plus the new chars against
     * it, not the array size.
     */
    private int limit = -1;
    /**
     * Lets toString return "" instead of null when buff is null but the chunk was marked set.
     */
    private boolean isSet;
    private CharChunkEqualer equaler;

    public CharChunk() {
    }

    public static CharChunk wrap(String s) {
        CharChunk cc = new CharChunk();
        char[] c = s.toCharArray();
        cc.setChars(c, 0, c.length);
        return cc;
    }

    /**
     * Keeps the existing array when it already holds initial chars, so memory is reused. The view
     * always restarts empty at 0.
     */
    public void allocate(int initial, int limit) {
        if (buff == null || buff.length < initial) {
            buff = new char[initial];
        }
        this.limit = limit;
        start = 0;
        end = 0;
        isSet = true;
    }

    /**
     * Keeps the array and the limit, so a later append reuses the buffer. Only the view and the
     * set flag are reset.
     */
    public void recycle() {
        start = 0;
        end = 0;
        isSet = false;
    }

    /**
     * Borrows c without copying. A later append writes into c past end while room remains.
     */
    public void setChars(char[] c, int off, int len) {
        buff = c;
        start = off;
        end = off + len;
        isSet = true;
    }

    public char[] getBuffer() {
        return buff;
    }

    public int getStart() {
        return start;
    }

    /**
     * Moves the start of the view; the end is kept (moved along only if it would fall behind).
     */
    public void setOffset(int off) {
        if (end < off) {
            end = off;
        }
        start = off;
    }

    public int getEnd() {
        return end;
    }

    /**
     * No check against start or the array. Callers must keep start <= end <= buff.length.
     */
    public void setEnd(int end) {
        this.end = end;
    }

    public int getLength() {
        return end - start;
    }

    // -------------------------------------------------------------- appending

    public void append(char c) throws IOException {
        makeSpace(1);
        isSet = true;
        buff[end++] = c;
    }

    public void append(char[] src, int off, int len) throws IOException {
        makeSpace(len);
        isSet = true;
        System.arraycopy(src, off, buff, end, len);
        end += len;
    }

    public void append(String s) throws IOException {
        int len = s.length();
        makeSpace(len);
        isSet = true;
        s.getChars(0, len, buff, end);
        end += len;
    }

    /**
     * Makes buff[end, end+count) writable. Example: length 8, start 2, end 8, count 3 gives needed
     * 9. That does not fit after end, so a 16-char array is made (double the old size, which beats
     * 9). The 6 live chars move to 0 and end becomes 6. Under a cap the new array is exactly limit
     * chars, which is still at least needed because of the first check.
     */
    private void makeSpace(int count) throws IOException {
        int needed = end - start + count;
        if (limit >= 0 && needed > limit) {
            throw new IOException("Buffer overflow, limit " + limit);
        }
        if (buff == null) {
            // A first array is at least 256 chars, but never more than the cap.
            int size = Math.max(needed, 256);
            if (limit >= 0 && size > limit) size = limit;
            buff = new char[size];
            start = end = 0;
            return;
        }
        // The chars fit after end as things are, so nothing is copied even when start is past 0.
        if (end + count <= buff.length) {
            return;
        }
        int size = Math.max(needed, buff.length * 2);
        if (limit >= 0 && size > limit) size = limit;
        char[] nb = new char[size];
        System.arraycopy(buff, start, nb, 0, end - start);
        buff = nb;
        end -= start;
        start = 0;
    }

    // -------------------------------------------------------------- searching

    /**
     * Returns the absolute index of the last '/' in the view, or start when there is none.
     */
    public int lastSlash() {
        // Scans backward so the last slash wins. A view with no slash and one whose first char is
        // '/' both give start.
        for (int i = end - 1; i >= start; i--) {
            if (buff[i] == '/') return i;
        }
        return start;
    }

    /**
     * Returns the absolute index of the n-th '/' (counting from 1) in the view, or end when the
     * view has fewer slashes.
     */
    public int nthSlash(int n) {
        int count = 0;
        for (int i = start; i < end; i++) {
            // count only rises on a slash, so "/a/b" with n 2 returns start+2. An n of 0 or less
            // never matches and yields end.
            if (buff[i] == '/' && ++count == n) return i;
        }
        return end;
    }

    /**
     * Returns the position of c relative to start, or -1.
     */
    public int indexOf(char c) {
        // Unlike the slash searches, the result is relative to start.
        for (int i = start; i < end; i++) {
            if (buff[i] == c) return i - start;
        }
        return -1;
    }

    public boolean startsWithIgnoreCase(String s, int pos) {
        int len = s.length();
        // pos is relative to start. A range running past end returns false rather than throwing.
        if (start + pos + len > end) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (Character.toLowerCase(buff[start + pos + i]) != Character.toLowerCase(s.charAt(i))) return false;
        }
        return true;
    }

    public boolean equals(String s) {
        return regionEquals(buff, start, end - start, s, false);
    }

    public boolean equalsIgnoreCase(String s) {
        return regionEquals(buff, start, end - start, s, true);
    }

    /**
     * Compares content case-sensitively, matching hashCode, so chunks over different arrays can be
     * equal.
     */
    public boolean equals(Object o) {
        if (o instanceof CharChunk) {
            CharChunk cc = (CharChunk) o;
            return regionEquals(buff, start, end - start, cc.buff, cc.start, cc.end - cc.start, false);
        }
        return false;
    }

    public int hashCode() {
        return hash(buff, start, end, false);
    }

    /**
     * Returns a key that compares this chunk's current content with other equalers; the same
     * instance is reused and re-pointed on every call.
     */
    public CharChunkEqualer getEqualerInstance(boolean ignoreCase) {
        // Created once and kept. The key shares buff without copying, and the next call re-points
        // the same object, so a key a caller keeps follows later calls.
        if (equaler == null) {
            equaler = new CharChunkEqualer();
        }
        equaler.set(buff, start, end, ignoreCase);
        return equaler;
    }

    public String toString() {
        if (buff == null) {
            return isSet ? "" : null;
        }
        return new String(buff, start, end - start);
    }

    // -------------------------------------------------------------- helpers

    static boolean regionEquals(char[] b, int off, int len, String s, boolean ignoreCase) {
        if (s == null || s.length() != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char a = b[off + i], c = s.charAt(i);
            // Tests for an exact match first and folds case per char only when ignoreCase is set.
            if (a != c && !(ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(c))) return false;
        }
        return true;
    }

    static boolean regionEquals(char[] b, int off, int len, char[] b2, int off2, int len2, boolean ignoreCase) {
        if (len != len2) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char a = b[off + i], c = b2[off2 + i];
            if (a != c && !(ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(c))) return false;
        }
        return true;
    }

    static int hash(char[] b, int from, int to, boolean ignoreCase) {
        int h = 0;
        for (int i = from; i < to; i++) {
            // Uses the same 31-multiplier scheme as String.hashCode, so an exact-case hash equals
            // the hash of a String with the same chars.
            h = 31 * h + (ignoreCase ? Character.toLowerCase(b[i]) : b[i]);
        }
        return h;
    }

    /**
     * Map key over a char range. Two equalers are equal when their content is, ignoring case only
     * when both sides were made case-insensitive.
     */
    public static final class CharChunkEqualer {
        private char[] buff;
        private int start;
        private int end;
        private boolean ignoreCase;

        public static CharChunkEqualer wrap(String s, boolean ignoreCase) {
            CharChunkEqualer e = new CharChunkEqualer();
            char[] c = s.toCharArray();
            e.set(c, 0, c.length, ignoreCase);
            return e;
        }

        void set(char[] buff, int start, int end, boolean ignoreCase) {
            this.buff = buff;
            this.start = start;
            this.end = end;
            this.ignoreCase = ignoreCase;
        }

        /**
         * Case is folded only when both keys ask for it, so a case-insensitive key does not match
         * an exact one that differs in case.
         */
        public boolean equals(Object o) {
            if (!(o instanceof CharChunkEqualer)) {
                return false;
            }
            CharChunkEqualer e = (CharChunkEqualer) o;
            return regionEquals(buff, start, end - start, e.buff, e.start, e.end - e.start,
                                ignoreCase && e.ignoreCase);
        }

        public int hashCode() {
            // Always hashes case-folded, so keys that are equal in either mode hash alike whatever
            // their flags.
            return hash(buff, start, end, true);
        }

        public String toString() {
            return new String(buff, start, end - start);
        }
    }
}
